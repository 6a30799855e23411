// Stand-in for the Paper API's JavaPlugin: a plugin's main class with its data folder, config, log and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private String name;
    private PluginMeta pluginMeta;
    private File dataFolder;
    private URLClassLoader classLoader;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;
    private volatile boolean enabled;

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Loads the plugin at source as the server does: reads its plugin.yml, creates the main class, registers its
     * commands and permission defaults, and gives it the data folder pluginsFolder/NAME. It is not enabled yet.
     */
    public static JavaPlugin load(File source, File pluginsFolder) throws ReflectiveOperationException, IOException {
        URLClassLoader loader = new URLClassLoader(new URL[]{source.toURI().toURL()}, JavaPlugin.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.name = String.valueOf(description.get("name"));
        plugin.pluginMeta = new PluginMeta(String.valueOf(description.get("version")));
        plugin.dataFolder = new File(pluginsFolder, plugin.name);
        plugin.classLoader = loader;
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Lines lack Bukkit's [NAME] prefix and give only the thrown exception's message,
                // without its stack trace.
                Bukkit.getServer().print("[" + record.getLevel() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown().getMessage()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((commandName, entry) -> {
                // Only usage is read, so aliases and command permissions in plugin.yml have no
                // effect here.
                Object usage = entry instanceof Map<?, ?> map ? map.get("usage") : null;
                PluginCommand command = new PluginCommand(String.valueOf(commandName), usage == null ? null : usage.toString());
                plugin.commands.put(command.getName().toLowerCase(Locale.ROOT), command);
                Bukkit.getServer().registerCommand(command);
            });
        }
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, entry) -> {
                // Only the node's default is kept, so the children listed in plugin.yml are not
                // granted along with their parent.
                if (entry instanceof Map<?, ?> map && map.get("default") != null) {
                    Bukkit.getPluginManager().setPermissionDefault(String.valueOf(node), String.valueOf(map.get("default")));
                }
            });
        }
        return plugin;
    }

    /** Enables or disables the plugin, running onEnable or onDisable when the state changes. */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return name;
    }

    public PluginMeta getPluginMeta() {
        return pluginMeta;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, this does not set the jar's config.yml as defaults, so a key missing from
        // the file gives the getter's own default.
        config = FileConfiguration.load(new File(dataFolder, "config.yml"));
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL bundled = classLoader.findResource("config.yml");
        // With no config.yml in the jar this returns quietly, where Bukkit throws
        // IllegalArgumentException.
        if (file.exists() || bundled == null) {
            return;
        }
        try (InputStream in = bundled.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

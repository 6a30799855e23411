// Stand-in for the Paper API's FileConfiguration: a plugin's config.yml, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** Numbers convert as Bukkit's do, and a value of the wrong type gives the default. */
public class FileConfiguration extends ConfigurationSection {

    private FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    /** Reads the file; a missing or empty file gives an empty configuration. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) {
            return new FileConfiguration(Map.of());
        }
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            Map<?, ?> values = new Yaml().load(reader);
            return new FileConfiguration(values == null ? Map.of() : values);
        } catch (IOException e) {
            // An unreadable file throws here, and malformed YAML lets SnakeYAML's exception
            // through, where Bukkit's YamlConfiguration.loadConfiguration logs the problem and
            // returns an empty configuration.
            throw new UncheckedIOException(e);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }
}

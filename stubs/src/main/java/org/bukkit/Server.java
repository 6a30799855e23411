// Stand-in for the Minecraft server's state: worlds, players, commands, services, the scheduler and the printed lines.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Online and earlier-seen players by lower-case name. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("-> console: " + plain(message));
        }

        @Override
        public boolean hasPermission(String node) {
            // True for every node; in Paper even the op console lacks a node registered with
            // default false.
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Server(PrintStream out) {
        this.out = out;
        for (World.Environment environment : World.Environment.values()) {
            World world = new World(environment);
            worlds.put(world.getName(), world);
        }
    }

    public void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    public static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** Finds an online or earlier-seen player, else an offline one by that name, seen from now on. */
    public Player getOfflinePlayer(String name) {
        // Returns a Player even for a name never seen, keyed case-insensitively; Paper's
        // getOfflinePlayer returns an OfflinePlayer.
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name));
    }

    /** Brings a player online at the main world's spawn, keeping what an earlier visit left. */
    public Player join(String name, boolean op) {
        Player player = getOfflinePlayer(name);
        player.join(op, worlds.get("world").getSpawnLocation());
        return player;
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }
}

// Stand-in for the Minecraft server: loads plugins, runs the main thread and reads console lines (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

public final class StandInServer {

    private static final List<String> OTHER_PLUGINS = List.of("Vault", "WorldGuard", "GriefPrevention", "floodgate");

    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Economy economy = new Economy();
    private final WorldGuard worldGuard = new WorldGuard();
    private final GriefPrevention griefPrevention = new GriefPrevention();
    private final FloodgateApi floodgate = new FloodgateApi();

    private StandInServer(PrintStream out) {
        server = new Server(out);
        Bukkit.setServer(server);
    }

    /** stubs/run-server: FOLDER [--without NAME]... [--modrinth VERSION,...], with the jars in FOLDER/plugins. */
    public static void main(String[] args) throws Exception {
        File[] jars = new File(folder(args), "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        run(args, jars == null ? List.of() : Arrays.asList(jars),
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
        System.exit(0);
    }

    /**
     * Runs a server until stop or the end of the console input. args are the start's, sources the plugin jars or
     * class folders to load; every line it prints goes to out.
     */
    public static void run(String[] args, List<File> sources, BufferedReader console, PrintStream out) throws Exception {
        Set<String> without = new HashSet<>();
        String modrinthVersions = null;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--without")) {
                without.add(args[++i]);
            } else if (args[i].equals("--modrinth")) {
                modrinthVersions = args[++i];
            }
        }
        StandInServer host = new StandInServer(out);
        HttpsServer modrinth = modrinthVersions == null ? null : startModrinth(modrinthVersions);
        try {
            host.start(new File(folder(args), "plugins"), sources, without);
            // Start-up waits up to five seconds for async tasks begun in onEnable before any
            // console line is read, which a real server does not do.
            host.server.getScheduler().awaitAsyncTasks(5000);
            Thread reader = new Thread(() -> host.readConsole(console), "console");
            reader.setDaemon(true);
            reader.start();
            host.server.getScheduler().runMainThread();
        } finally {
            if (modrinth != null) {
                modrinth.stop(0);
            }
        }
    }

    private static File folder(String[] args) {
        return new File(args.length > 0 && !args[0].startsWith("--") ? args[0] : "run");
    }

    private void start(File pluginsFolder, List<File> sources, Set<String> without) throws Exception {
        PluginManager pluginManager = server.getPluginManager();
        for (String name : OTHER_PLUGINS) {
            if (!without.contains(name)) {
                // These plugins exist only as a name and are always enabled; --without NAME leaves
                // one out, and leaving out Vault also leaves the economy unregistered.
                pluginManager.addPlugin(() -> name);
            }
        }
        if (!without.contains("Vault")) {
            server.getServicesManager().register(Economy.class, economy);
        }
        for (File source : sources) {
            JavaPlugin plugin = JavaPlugin.load(source, pluginsFolder);
            pluginManager.addPlugin(plugin);
            plugins.add(plugin);
        }
        // Plugins are enabled in the order the sources were given, because no depend or softdepend
        // is read, so a plugin can come before one it needs.
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException e) {
                server.print("[SEVERE] Error enabling " + plugin.getName() + ": " + e);
                plugin.setEnabled(false);
            }
        }
    }

    /** Posts each line to the main thread; wait lines pause the reading, and the end of input stops the server. */
    private void readConsole(BufferedReader console) {
        try {
            String line;
            while ((line = console.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("wait") && words.length > 1) {
                    // For example, "wait 0.5" sleeps this reading thread for 500 ms while the main
                    // thread keeps ticking, so lines read later run that much later.
                    Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                } else {
                    String consoleLine = line;
                    server.getScheduler().post(() -> handle(consoleLine));
                }
            }
        } catch (IOException | InterruptedException e) {
            server.print("[SEVERE] Console: " + e);
        }
        server.getScheduler().post(() -> handle("stop"));
    }

    private void handle(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> { }
                case "stop" -> stop();
                // A join fires only PlayerJoinEvent, with no login or pre-login events, and
                // bedrock just adds the player's UUID to Floodgate's set.
                case "join" -> join(w[1], Arrays.asList(w).contains("op"), Arrays.asList(w).contains("bedrock"));
                case "quit" -> quit(online(w[1]));
                case "tab" -> tab(w[1], line.stripLeading().split(" ", 3)[2]);
                case "click" -> server.getPluginManager().callEvent(new PlayerInteractEvent(online(w[1]),
                        line.contains(" left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                        new Block(world(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])),
                        line.contains(" offhand") ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                case "setblock" -> world(w[1]).setBlockType(Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                        Integer.parseInt(w[4]), Material.valueOf(w[5].toUpperCase(Locale.ROOT)));
                case "perm" -> server.getOfflinePlayer(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
                case "level" -> server.getOfflinePlayer(w[1]).setLevel(Integer.parseInt(w[2]));
                case "money" -> economy.setBalance(server.getOfflinePlayer(w[1]), Double.parseDouble(w[2]));
                case "region" -> worldGuard.getPlatform().getRegionContainer().addRegion(
                        new ProtectedRegion(world(w[1]).getName(), min(w[2], w[4]), min(w[3], w[5]), max(w[2], w[4]), max(w[3], w[5])));
                case "claim" -> griefPrevention.dataStore.addClaim(
                        new Claim(world(w[1]).getName(), min(w[2], w[4]), min(w[3], w[5]), max(w[2], w[4]), max(w[3], w[5])));
                case "border" -> world(w[1]).getWorldBorder().setSize(Double.parseDouble(w[2]));
                default -> {
                    if (w[0].endsWith(":") && w.length > 1 && w[1].startsWith("/")) {
                        playerCommand(online(w[0].substring(0, w[0].length() - 1)), line.substring(line.indexOf(':') + 1).trim());
                    } else {
                        dispatch(server.getConsoleSender(), line.trim());
                    }
                }
            }
        } catch (RuntimeException e) {
            server.print("[WARNING] Console line '" + line.trim() + "' failed: " + e);
        }
    }

    private void join(String name, boolean op, boolean bedrock) {
        Player player = server.join(name, op);
        if (bedrock) {
            floodgate.addBedrockPlayer(player.getUniqueId());
        }
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.quit();
    }

    private void playerCommand(Player player, String message) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            dispatch(player, message.substring(1));
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = server.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command."));
        } else {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        }
    }

    /** Prints the completions of a partial command line; where the completer gives none, online player names. */
    private void tab(String senderName, String partial) {
        CommandSender sender = senderName.equals("console") ? server.getConsoleSender() : online(senderName);
        String[] parts = partial.split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = server.getCommand(parts[0]);
        List<String> completions = command == null ? List.of() : command.tabComplete(sender, parts[0], args);
        if (completions == null) {
            String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
            completions = server.getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).sorted().toList();
        }
        server.print("tab: " + String.join(", ", completions));
    }

    private void stop() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            try {
                plugin.setEnabled(false);
            } catch (RuntimeException e) {
                server.print("[SEVERE] Error disabling " + plugin.getName() + ": " + e);
            }
        }
        server.getScheduler().stop();
    }

    private Player online(String name) {
        Player player = server.getOfflinePlayer(name).getPlayer();
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("no world " + name);
        }
        return world;
    }

    private static int min(String a, String b) {
        return Math.min(Integer.parseInt(a), Integer.parseInt(b));
    }

    private static int max(String a, String b) {
        return Math.max(Integer.parseInt(a), Integer.parseInt(b));
    }

    /**
     * Answers GET /v2/project/ID/version on 127.0.0.1:443 over HTTPS with these versions, newest first. The key is
     * the one in the trust store file (stubs/modrinth.p12), whose certificate is for api.modrinth.com.
     */
    private static HttpsServer startModrinth(String versions) throws IOException, GeneralSecurityException {
        char[] password = "modrinth".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        String[] list = versions.split(",");
        byte[] body = IntStream.range(0, list.length)
                .mapToObj(i -> String.format("{\"version_number\":\"%s\",\"name\":\"AuraRTP %s\",\"date_published\":\"%sT12:00:00Z\"}",
                        list[i], list[i], LocalDate.of(2026, 12, 1).minusDays(i)))
                .collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/v2/project/", exchange -> {
            // Every project ID and query gets the same list; only the method and a path ending in
            // /version are checked.
            boolean found = exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().endsWith("/version");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream response = exchange.getResponseBody()) {
                if (found) {
                    response.write(body);
                }
            }
        });
        https.start();
        return https;
    }
}

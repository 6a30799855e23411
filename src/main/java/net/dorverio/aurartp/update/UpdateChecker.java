/*
 * Asks the Modrinth API for this project's versions on an async thread, takes the first version
 * number in the reply and flags an update when it differs from the running plugin's version. The
 * constructor seeds latestVersion with the local version and starts a check at once. An atomic
 * flag keeps only one request running, and the two result fields are volatile because the async
 * task writes them while the join handler reads them on the main thread. Replies to a command
 * sender are scheduled back onto the main thread, and admins are told about a pending update when
 * they join.
 */
package net.dorverio.aurartp.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.dorverio.aurartp.AuraRTP;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateChecker implements Listener {

    /**
     * A regex scan rather than a JSON parse: it captures the string value of the first
     * "version_number" key, so "version_number": "1.4.2" yields 1.4.2.
     */
    private static final Pattern VERSION_NUMBER_PATTERN = Pattern.compile(
            "\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private final AuraRTP plugin;
    private final String modrinthProjectId;
    /**
     * Set while a request is running; cleared in the finally block of the async task.
     */
    private final AtomicBoolean checking = new AtomicBoolean(false);

    /**
     * Starts as the local version, so before any successful check the join message would show the
     * running version.
     */
    private volatile String latestVersion;
    private volatile boolean updateAvailable = false;

    public UpdateChecker(AuraRTP plugin, String modrinthProjectId) {
        this.plugin = plugin;
        this.modrinthProjectId = modrinthProjectId;
        this.latestVersion = plugin.getPluginMeta().getVersion();
        // The check runs asynchronously, so construction returns without waiting for the network.
        checkForUpdate();
    }

    public void checkForUpdate() {
        // Without a sender, results only reach the server log.
        checkForUpdate(null);
    }

    // Takes the first "version_number" in the Modrinth response
    private String parseLatestVersion(String json) {
        Matcher matcher = VERSION_NUMBER_PATTERN.matcher(json);
        // Returns null when no version is found, for example on an empty "[]" reply; the caller
        // then leaves both fields unchanged.
        return matcher.find() ? matcher.group(1) : null;
    }

    public void checkForUpdate(CommandSender sender) {
        if (!plugin.getConfig().getBoolean("CheckForUpdates", true)) {
            if (sender != null) {
                sender.sendMessage(Component.text("Update checking is disabled in the configuration.", NamedTextColor.RED));
            }
            return;
        }

        // compareAndSet claims the flag atomically, so a second call while a request runs gets the
        // in-progress message instead of a parallel request.
        if (!checking.compareAndSet(false, true)) {
            if (sender != null) {
                sender.sendMessage(Component.text("An update check is already in progress...", NamedTextColor.YELLOW));
            }
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            HttpURLConnection connection = null;
            try {
                URL url = URI.create("https://api.modrinth.com/v2/project/" + modrinthProjectId + "/version").toURL();
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "AuraRTP-UpdateChecker/" + plugin.getPluginMeta().getVersion());
                // Connect and read each time out after 5000 ms, so a stalled request ends with an
                // exception logged below.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                // Any status other than 200 is reported as a failed check below, leaving earlier
                // results in place.
                if (connection.getResponseCode() == 200) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are joined without separators; the pattern allows any
                            // whitespace around the colon, so this does not affect matching.
                            response.append(line);
                        }
                    }

                    String parsedVersion = parseLatestVersion(response.toString());
                    if (parsedVersion != null) {
                        String localVersion = plugin.getPluginMeta().getVersion();
                        this.latestVersion = parsedVersion;

                        // Any difference counts as an update, compared case-insensitively: "1.2.0"
                        // against "1.2.1" sets the flag, "V1.0" against "v1.0" does not.
                        if (!localVersion.equalsIgnoreCase(parsedVersion)) {
                            updateAvailable = true;
                            plugin.getLogger().warning("[AuraRTP] A new update is available! v" + parsedVersion + " (Current: v" + localVersion + ")");
                            if (sender != null) {
                                // The sender reply is scheduled back onto the main thread instead
                                // of being sent from the async task.
                                Bukkit.getScheduler().runTask(plugin, () ->
                                        sender.sendMessage(Component.text("A new update is available on Modrinth: ", NamedTextColor.GRAY)
                                                .append(Component.text("v" + parsedVersion, NamedTextColor.YELLOW))
                                                .append(Component.text(" (Current: v" + localVersion + ")", NamedTextColor.DARK_GRAY))));
                            }
                        } else {
                            updateAvailable = false;
                            if (sender != null) {
                                Bukkit.getScheduler().runTask(plugin, () ->
                                        sender.sendMessage(Component.text("AuraRTP is up to date! (v" + localVersion + ")", NamedTextColor.GREEN)));
                            }
                        }
                    }
                } else {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
            } catch (Exception e) {
                // Failures are logged at info level with only the exception message.
                plugin.getLogger().info("[AuraRTP] Could not check for updates: " + e.getMessage());
                if (sender != null) {
                    Bukkit.getScheduler().runTask(plugin, () ->
                            sender.sendMessage(Component.text("Could not check for updates. Check console for details.", NamedTextColor.RED)));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Reset in finally so a failed or timed-out request does not block later checks.
                checking.set(false);
            }
        });
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // With checks disabled no notice is shown, even if an earlier check had set the flag.
        if (!plugin.getConfig().getBoolean("CheckForUpdates", true)) {
            return;
        }

        Player player = event.getPlayer();
        // Ops and holders of aurartp.admin are told only when the last finished check found a
        // differing version.
        if (updateAvailable && (player.isOp() || player.hasPermission("aurartp.admin"))) {
            Component message = Component.text("[", NamedTextColor.DARK_GRAY)
                    .append(Component.text(plugin.getName(), NamedTextColor.RED))
                    .append(Component.text("] ", NamedTextColor.DARK_GRAY))
                    .append(Component.text("A new update is available on Modrinth: ", NamedTextColor.YELLOW))
                    .append(Component.text("v" + latestVersion, NamedTextColor.WHITE));
            player.sendMessage(message);
        }
    }
}

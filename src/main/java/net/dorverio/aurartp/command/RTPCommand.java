/*
 * Handles the aurartp command. With no arguments, a player is sent to a random enabled world. A
 * first argument of reload, update, queue or unembargo runs an admin action. Any other first
 * argument is looked up among the keys under AuraRTP.Worlds, and the player is sent to that world.
 * Every teleport passes through attemptPlayerTeleport, which asks the RTPManager in a fixed order
 * about the queue lock, the cooldown and the costs before it teleports. Messages are built from
 * ampersand colour codes, and tab completion offers only the world keys and admin words the sender
 * is allowed to use.
 */
package net.dorverio.aurartp.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.dorverio.aurartp.AuraRTP;
import net.dorverio.aurartp.update.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

public class RTPCommand implements CommandExecutor, TabCompleter {

    private final AuraRTP plugin;
    /**
     * Turns ampersand codes such as &6 or &c into coloured Adventure components; one shared
     * instance serves every message.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    public RTPCommand(AuraRTP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String @NonNull [] args) {
        // Returning false for another command name lets Bukkit show that command's usage instead.
        if (!command.getName().equalsIgnoreCase("aurartp")) return false;

        // A bare command is for players only and needs the aurartp.rtp.random node; the console
        // gets a refusal.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("aurartp.rtp.random")) {
                    player.sendMessage(color("&6[AuraRTP] &cYou do not have permission to use random teleport."));
                    return true;
                }
                // Null means the manager found no enabled world, which is reported instead of
                // attempting a teleport.
                String randomWorld = plugin.getRtpManager().getRandomEnabledWorld();
                if (randomWorld == null) {
                    player.sendMessage(color("&6[AuraRTP] &cNo enabled worlds are currently configured."));
                    return true;
                }
                attemptPlayerTeleport(player, randomWorld);
                return true;
            } else {
                sender.sendMessage(color("&cOnly players can use random teleportation."));
                return true;
            }
        }

        // Locale.ROOT keeps lowercasing independent of the server's default locale, so subcommand
        // and world-key matching behave the same everywhere.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload":
                if (!hasAdminPermission(sender)) {
                    sender.sendMessage(Component.text("You do not have permission to execute this command.", NamedTextColor.RED));
                    return true;
                }
                // The config is re-read first so that the database setup and the refill that
                // follow both use the new settings.
                plugin.reloadConfig();
                plugin.getDatabaseManager().initDatabases();
                plugin.getRtpManager().startInitialFill();
                sender.sendMessage(color("&6[AuraRTP] &aConfiguration and queues reloaded."));
                return true;

            case "update":
                if (!hasAdminPermission(sender)) {
                    sender.sendMessage(Component.text("You do not have permission to execute this command.", NamedTextColor.RED));
                    return true;
                }
                // This message goes out before the check starts; the sender is passed on so the
                // checker can report its result to them.
                sender.sendMessage(Component.text("Checking Modrinth for updates...", NamedTextColor.YELLOW));
                UpdateChecker checker = plugin.getUpdateChecker();
                if (checker != null) {
                    checker.checkForUpdate(sender);
                } else {
                    sender.sendMessage(Component.text("Update checker is not initialized.", NamedTextColor.RED));
                }
                return true;

            case "queue":
                if (!hasAdminPermission(sender)) {
                    sender.sendMessage(Component.text("You do not have permission to execute this command.", NamedTextColor.RED));
                    return true;
                }
                // The full argument array is passed, so the handler reads its action from args[1].
                handleQueueAdmin(sender, args);
                return true;

            case "unembargo":
                if (!hasAdminPermission(sender)) {
                    sender.sendMessage(Component.text("You do not have permission to execute this command.", NamedTextColor.RED));
                    return true;
                }
                // Dropping the subcommand makes the player name args[0] for the handler; a bare
                // unembargo yields an empty array and a usage message.
                handleUnembargo(sender, Arrays.copyOfRange(args, 1, args.length));
                return true;

            // Any other word is treated as a world key. The key picks the Enabled flag and the
            // permission node, and WorldName picks the real world. For example, key nether with
            // WorldName world_nether checks aurartp.rtp.nether and teleports to world_nether.
            default:
                if (sender instanceof Player player) {
                    ConfigurationSection worldsSection = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
                    // The word is lowercased, so a key with capitals is found ignoring case.
                    if (worldsSection != null) {
                        for (String key : worldsSection.getKeys(false)) {
                            if (key.equalsIgnoreCase(sub)) sub = key;
                        }
                    }
                    if (worldsSection != null && worldsSection.contains(sub)) {
                        // A world with no Enabled entry counts as enabled.
                        boolean enabled = plugin.getConfig().getBoolean("AuraRTP.Worlds." + sub + ".Enabled", true);
                        if (!enabled) {
                            player.sendMessage(color("&6[AuraRTP] &cRandom teleportation is currently disabled for that world."));
                            return true;
                        }
                        if (!player.hasPermission("aurartp.rtp." + sub)) {
                            player.sendMessage(color("&6[AuraRTP] &cYou do not have permission to random teleport to " + sub + "."));
                            return true;
                        }
                        String actualWorldName = plugin.getConfig().getString("AuraRTP.Worlds." + sub + ".WorldName", sub);
                        attemptPlayerTeleport(player, actualWorldName);
                        return true;
                    }
                    // A player who types an unknown word gets the help menu, while the console
                    // gets the players-only message for every unknown word.
                    sendHelpMenu(sender);
                    return true;
                }
                sender.sendMessage(color("&cOnly players can use random teleportation."));
                return true;
        }
    }

    private boolean hasAdminPermission(CommandSender sender) {
        // Operators pass even without the aurartp.admin node.
        return sender.hasPermission("aurartp.admin") || sender.isOp();
    }

    private void sendHelpMenu(CommandSender sender) {
        sender.sendMessage(Component.text("=== AuraRTP Commands ===", NamedTextColor.GOLD, TextDecoration.BOLD));
        sender.sendMessage(Component.text("/aurartp", NamedTextColor.YELLOW).append(Component.text(" - Random teleport to an enabled world", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/aurartp <world>", NamedTextColor.YELLOW).append(Component.text(" - Teleport to a specific world", NamedTextColor.GRAY)));

        // Admin commands are listed only to senders who could run them.
        if (hasAdminPermission(sender)) {
            sender.sendMessage(Component.text("/aurartp reload", NamedTextColor.YELLOW).append(Component.text(" - Reload configuration and queues", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/aurartp update", NamedTextColor.YELLOW).append(Component.text(" - Check Modrinth for updates", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/aurartp queue <status|fill|clear>", NamedTextColor.YELLOW).append(Component.text(" - Manage coordinate queues", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/aurartp unembargo <player>", NamedTextColor.YELLOW).append(Component.text(" - Clear a player's command embargo", NamedTextColor.GRAY)));
        }
    }

    /**
     * Checks run in a fixed order: queue lock, then cooldown, then costs. A player is never
     * charged while the world is locked or while a cooldown is running. Because the cooldown is
     * set only after processCosts succeeds, a refused payment starts no cooldown.
     */
    private void attemptPlayerTeleport(Player player, String worldName) {
        // Refuse while the world's queue is locked for recharging
        boolean isBedrock = plugin.getRtpManager().isBedrockPlayer(player);
        if (plugin.getRtpManager().isWorldLocked(worldName, isBedrock)) {
            player.sendMessage(color("&6[AuraRTP] &cThe teleport rift is currently recharging safe coordinates. Please try again shortly!"));
            return;
        }

        // Cooldown checks
        long remCooldown = plugin.getRtpManager().getRemainingCooldown(player.getUniqueId());
        // The remainder is treated as seconds; for example, 90 is shown as 1m 30s.
        if (remCooldown > 0) {
            player.sendMessage(color("&6[AuraRTP] &cYou must wait &e" + formatSeconds(remCooldown) + " &cbefore using Random Teleport again!"));
            return;
        }

        // Costs check
        if (!plugin.getRtpManager().processCosts(player)) {
            // This method sends nothing on this path; any message about the failed payment has to
            // come from processCosts.
            return;
        }

        // Process success
        plugin.getRtpManager().setCooldown(player.getUniqueId());
        plugin.getRtpManager().executeTeleport(player, worldName);
    }

    private void handleUnembargo(CommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(color("&cUsage: /aurartp unembargo <player>"));
            return;
        }

        // The name is resolved to an OfflinePlayer even if that player is offline; when no name is
        // known, the typed argument is shown instead.
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        String targetName = target.getName() != null ? target.getName() : args[0];

        // The boolean result decides the reply: true is reported as cleared, false as no active
        // embargo.
        if (plugin.getRtpManager().removeEmbargo(target.getUniqueId())) {
            sender.sendMessage(color("&aSuccessfully cleared RTP command embargo for &e" + targetName + "&a."));
            // Only a player who is online right now is told that their embargo was lifted.
            if (target.isOnline() && target.getPlayer() != null) {
                target.getPlayer().sendMessage(color("&aYour RTP command embargo has been lifted by an administrator!"));
            }
        } else {
            sender.sendMessage(color("&c" + targetName + " does not currently have an active RTP embargo."));
        }
    }

    private void handleQueueAdmin(CommandSender sender, String[] args) {
        // With no action given, status is used, so a bare queue subcommand shows the status.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "status";
        // MaxQueue, which defaults to 10, is used here only as the denominator in the status
        // lines.
        int maxQueue = plugin.getConfig().getInt("AuraRTP.QueueSettings.MaxQueue", 10);
        boolean bedrockEnabled = plugin.getRtpManager().isBedrockConfigEnabled();

        switch (action) {
            case "status":
                ConfigurationSection worldsSection = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
                // With no worlds section, status sends the sender nothing at all.
                if (worldsSection == null) return;
                for (String key : worldsSection.getKeys(false)) {
                    String worldName = plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key);
                    
                    // Java queue
                    List<Location> q = plugin.getDatabaseManager().loadQueue(worldName, false);
                    String status = plugin.getRtpManager().isWorldLocked(worldName, false) ? "&cLocked (Recharging)" : "&aUnlocked";
                    sender.sendMessage(color("&8[&aRTP Queue - " + key + "&8] &7Size: &e" + q.size() + "&7/" + maxQueue + " &8| &7Status: " + status));
                    
                    // Bedrock queue
                    if (bedrockEnabled) {
                        List<Location> bq = plugin.getDatabaseManager().loadQueue(worldName, true);
                        String bStatus = plugin.getRtpManager().isWorldLocked(worldName, true) ? "&cLocked (Recharging)" : "&aUnlocked";
                        sender.sendMessage(color("&8[&bRTP Queue - " + key + " Bedrock&8] &7Size: &e" + bq.size() + "&7/" + maxQueue + " &8| &7Status: " + bStatus));
                    }
                }
                break;

            case "fill":
                // This is the same refill call used on startup and on reload.
                plugin.getRtpManager().startInitialFill();
                sender.sendMessage(color("&8[&aRTP Queue&8] &aTriggered queue refill check for all enabled worlds."));
                break;

            case "clear":
                ConfigurationSection worldsSec = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
                if (worldsSec != null) {
                    for (String key : worldsSec.getKeys(false)) {
                        String worldName = plugin.getConfig().getString("AuraRTP.Worlds." + key + ".WorldName", key);
                        // Queues are cleared by real world name, and the Bedrock queue only when
                        // Bedrock support is enabled in the config.
                        plugin.getRtpManager().clearWorldQueue(worldName, false);
                        if (bedrockEnabled) {
                            plugin.getRtpManager().clearWorldQueue(worldName, true);
                        }
                    }
                }
                sender.sendMessage(color("&8[&aRTP Queue&8] &cAll world queues cleared and unlocked."));
                // Log storage clearance
                plugin.getLogger().info("[AuraRTP] Queues cleared by " + sender.getName() + ".");
                break;

            default:
                sender.sendMessage(color("&cUsage: /aurartp queue <status|fill|clear>"));
                break;
        }
    }

    /**
     * Splits a seconds count into minutes and seconds: 120 gives 2m, 125 gives 2m 5s, 45 gives 45s
     * and 0 gives 0s.
     */
    public static String formatSeconds(long sec) {
        long m = sec / 60;
        long s = sec % 60;
        if (m > 0 && s == 0) return m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    private Component color(String msg) {
        return LEGACY_SERIALIZER.deserialize(msg);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String @NonNull [] args) {
        // The first argument offers world keys the sender holds aurartp.rtp.<key> for, plus admin
        // words for admins, kept when they start with the typed prefix. For example, an admin
        // typing re gets reload. Keys are offered even when their world's Enabled flag is false.
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            List<String> options = new ArrayList<>();
            
            // Configured world keys the sender has permission for
            ConfigurationSection worldsSection = plugin.getConfig().getConfigurationSection("AuraRTP.Worlds");
            if (worldsSection != null) {
                for (String key : worldsSection.getKeys(false)) {
                    if (sender.hasPermission("aurartp.rtp." + key)) {
                        options.add(key);
                    }
                }
            }
            
            if (hasAdminPermission(sender)) {
                options.addAll(Arrays.asList("reload", "update", "queue", "unembargo"));
            }
            
            for (String opt : options) {
                if (opt.toLowerCase(Locale.ROOT).startsWith(input)) {
                    completions.add(opt);
                }
            }
        } else if (args.length == 2) {
            // The second argument completes queue actions for admins. For unembargo, null is
            // returned so that Bukkit falls back to online player names.
            if (args[0].equalsIgnoreCase("queue") && hasAdminPermission(sender)) {
                String input = args[1].toLowerCase(Locale.ROOT);
                for (String opt : Arrays.asList("status", "fill", "clear")) {
                    if (opt.startsWith(input)) {
                        completions.add(opt);
                    }
                }
            } else if (args[0].equalsIgnoreCase("unembargo") && hasAdminPermission(sender)) {
                // Return null to fall back to the default player name completion
                return null;
            }
        }
        // An empty list means no suggestions, which is what any third or later argument and any
        // other first word receive.
        return completions;
    }
}

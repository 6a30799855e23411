/*
 * Turns configured blocks into random-teleport triggers, blocks chosen commands while a player is
 * under an embargo, and runs an idle refill check once the server empties. A right-click on a
 * matching block goes through permission, target-world resolution, cooldown and cost checks in
 * that order, and only after all of them pass does it set the cooldown and hand the player and
 * world name to the RTP manager. Every setting is read from the plugin config on each event rather
 * than cached. Messages are written with ampersand color codes and turned into components by one
 * shared serializer.
 */
package net.dorverio.aurartp.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.dorverio.aurartp.AuraRTP;
import net.dorverio.aurartp.command.RTPCommand;
import net.dorverio.aurartp.manager.RTPManager;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;

public class RTPListener implements Listener {

    private final AuraRTP plugin;

    /**
     * One serializer instance is reused for every message; codes such as "&6" and "&c" in the
     * strings become colors.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();

    public RTPListener(AuraRTP plugin) {
        this.plugin = plugin;
    }

    /**
     * Intercepts physical trigger clicks to perform Random Teleports.
     */
    @EventHandler
    public void onTriggerInteract(@NotNull PlayerInteractEvent event) {
        // 1. Only trigger on right-clicking blocks
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // 2. Only trigger on main-hand interaction to prevent double-firing events!
        if (event.getHand() != EquipmentSlot.HAND) return;

        // 3. Verify global toggle
        if (!plugin.getConfig().getBoolean("AuraRTP.PhysicalTriggers.Enabled", true)) {
            // The default of true means triggers stay active when the key is missing from the
            // config.
            return;
        }

        Block clicked = event.getClickedBlock();
        // A right-click on a block should carry a block, but a null here ends the handler before
        // the config is scanned.
        if (clicked == null) return;

        // 4. Verify coordinates against configuration lists
        List<Map<?, ?>> triggers = plugin.getConfig().getMapList("AuraRTP.PhysicalTriggers.Triggers");
        // Entries are tried in config order and the handler returns after the first full match, so
        // one click starts at most one teleport even if two entries describe the same block.
        for (Map<?, ?> trigger : triggers) {
            Object worldObj = trigger.get("World");
            Object xObj = trigger.get("X");
            Object yObj = trigger.get("Y");
            Object zObj = trigger.get("Z");

            // Entries missing any of World, X, Y or Z are skipped quietly rather than rejected.
            if (worldObj == null || xObj == null || yObj == null || zObj == null) {
                continue;
            }

            String configuredWorld = String.valueOf(worldObj);
            // X, Y and Z must be numbers in the config; intValue truncates a decimal, so 64.7
            // compares as 64.
            int x = ((Number) xObj).intValue();
            int y = ((Number) yObj).intValue();
            int z = ((Number) zObj).intValue();

            // Verify the clicked block matches both its coordinates AND its configured type!
            // Retrieve the custom block type (defaults to PALE_OAK_BUTTON if omitted)
            String matName = trigger.containsKey("TriggerObject") ?
                    String.valueOf(trigger.get("TriggerObject")) : "PALE_OAK_BUTTON";
            // matchMaterial returns null for an unknown name, and the check below then skips the
            // entry instead of failing.
            Material expectedMaterial = Material.matchMaterial(matName);

            // The block type is checked before the coordinates, so a block at the right spot but
            // of another type is ignored.
            if (expectedMaterial == null || clicked.getType() != expectedMaterial) {
                continue;
            }

            // World names compare case-insensitively, so "World" in the config matches a world
            // named "world".
            if (clicked.getWorld().getName().equalsIgnoreCase(configuredWorld) &&
                clicked.getX() == x && clicked.getY() == y && clicked.getZ() == z) {

                // Success!
                event.setCancelled(true);
                // The event was cancelled just above, before any check, so the block's normal use
                // is suppressed on every click of a trigger, including denied or failed ones.
                Player player = event.getPlayer();

                // Verify standard player permissions
                if (!player.hasPermission("aurartp.rtp.use")) {
                    player.sendMessage(color("&6[AuraRTP] &cYou do not have permission to random teleport."));
                    return;
                }

                // The Bedrock flag is only passed on to world resolution here.
                boolean isBedrock = plugin.getRtpManager().isBedrockPlayer(player);

                // Parse and determine designated target destination world(s)
                // TeleportTo may be a single name or a list; both become a list of names.
                List<String> teleportTo = parseTeleportTo(trigger.get("TeleportTo"));

                // Resolve the target world, respecting worlds that are currently locked
                RTPManager.TriggerTargetResult targetResult = plugin.getRtpManager().resolveTriggerTargetWorld(teleportTo, isBedrock);
                // A fully locked target set is reported before the null-world case, so players get
                // the recharge message instead of the no-worlds one.
                if (targetResult.allLocked()) {
                    player.sendMessage(color("&6[AuraRTP] &cThe teleport rift is currently recharging safe coordinates. Please try again shortly!"));
                    return;
                }

                String targetWorld = targetResult.worldName();
                if (targetWorld == null) {
                    player.sendMessage(color("&6[AuraRTP] &cNo enabled worlds are currently available for this trigger."));
                    return;
                }

                // Enforce global cooldown
                long remCooldown = plugin.getRtpManager().getRemainingCooldown(player.getUniqueId());
                // Cooldown is checked before costs so a player on cooldown is never charged.
                if (remCooldown > 0) {
                    player.sendMessage(color("&6[AuraRTP] &cYou must wait &e" + RTPCommand.formatSeconds(remCooldown) + " &cbefore using Random Teleport again!"));
                    return;
                }

                // Evaluate costs; abort if the player cannot pay
                if (!plugin.getRtpManager().processCosts(player)) {
                    // When costs fail nothing is sent from here, and no cooldown is set.
                    return;
                }

                // Set the cooldown and perform the teleport!
                plugin.getRtpManager().setCooldown(player.getUniqueId());
                plugin.getRtpManager().executeTeleport(player, targetWorld);
                // The cooldown is recorded before the teleport starts; returning stops the scan of
                // remaining entries.
                return;
            }
        }
    }

    /**
     * Builds target world names from a raw config value: a list keeps its non-null items as
     * strings, any other non-null value becomes a one-item list, and null gives an empty list. For
     * example ["world", null, 5] gives ["world", "5"].
     */
    private List<String> parseTeleportTo(Object rawTeleportTo) {
        List<String> result = new ArrayList<>();
        if (rawTeleportTo instanceof List<?> rawList) {
            for (Object item : rawList) {
                if (item != null) {
                    result.add(String.valueOf(item));
                }
            }
        } else if (rawTeleportTo != null) {
            result.add(String.valueOf(rawTeleportTo));
        }
        return result;
    }

    /**
     * Intercepts commands to enforce the embargo.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(@NotNull PlayerCommandPreprocessEvent event) {
        // With ignoreCancelled, commands already cancelled by other listeners never reach this
        // check.
        if (!plugin.getConfig().getBoolean("AuraRTP.RTPSettings.EmbargoEnabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        long remEmbargo = plugin.getRtpManager().getRemainingEmbargo(player.getUniqueId());
        // Zero or negative remaining time means no active embargo, so every command passes.
        if (remEmbargo <= 0) {
            return; // Player is not embargoed
        }

        String message = event.getMessage();
        // A message of just "/" or empty has no command name to check.
        if (message.length() <= 1) {
            return;
        }

        // Get the root command string (e.g. "/home sleep" -> "home")
        String rawCmd = message.substring(1).toLowerCase(Locale.ROOT).trim();
        // For "/Essentials:Home  bed" this gives rawCmd "essentials:home  bed" and baseCmd
        // "essentials:home"; the trim first means "/ home" still yields "home".
        String baseCmd = rawCmd.split("\\s+")[0];

        // Truncate down to base, removing namespaces
        if (baseCmd.contains(":")) {
            // Only text after the first colon is kept, so "essentials:home" becomes "home" and
            // matches the same list entry as the plain form.
            baseCmd = baseCmd.substring(baseCmd.indexOf(':') + 1);
        }

        // If the command is in our excluded allowed list, let it pass
        List<String> excluded = plugin.getConfig().getStringList("AuraRTP.EmbargoExcluded");
        // Exclusions are checked before the blacklist, so a name present in both lists is allowed.
        for (String exc : excluded) {
            if (baseCmd.equalsIgnoreCase(exc)) {
                return;
            }
        }

        // If the command is in our embargo blacklist, block it!
        List<String> blacklist = plugin.getConfig().getStringList("AuraRTP.EmbargoBlacklist");
        // Commands in neither list pass even during an embargo; only blacklisted names are
        // cancelled.
        for (String blocked : blacklist) {
            if (baseCmd.equalsIgnoreCase(blocked)) {
                event.setCancelled(true);
                player.sendMessage(color("&6[AuraRTP] &cYou are bound to the wild! Escape teleports are locked for another &e" +
                        RTPCommand.formatSeconds(remEmbargo) + "&c."));
                player.sendMessage(color("&7(You can still use &e/tpahere &7to invite players to you!)"));
                return;
            }
        }
    }

    /**
     * Monitors player departures. If the server is now completely empty, runs the
     * idle refill check.
     */
    @EventHandler
    public void onPlayerQuit(@NotNull PlayerQuitEvent event) {
        // Run on the next tick so the quitting player is no longer counted as online
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // plugin.isEnabled stops the refill check if the plugin was disabled before the
            // delayed task ran.
            if (plugin.isEnabled() && Bukkit.getOnlinePlayers().isEmpty()) {
                plugin.getRtpManager().checkIdleRefill();
            }
        }, 1L);
    }

    /**
     * Converts an ampersand-coded string into a component for sending.
     */
    private Component color(String msg) {
        return LEGACY_SERIALIZER.deserialize(msg);
    }
}

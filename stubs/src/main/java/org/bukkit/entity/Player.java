// Stand-in for the Paper API's Player: a player who joined through the console lines.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;

/** What happens to a player is printed as "-> NAME: text" and "* NAME ..." lines. */
public class Player implements CommandSender, OfflinePlayer {

    private final String name;
    private final UUID uniqueId;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean online;
    private volatile boolean op;
    private volatile int level;
    private volatile Location location;

    public Player(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void join(boolean op, Location spawn) {
        this.online = true;
        this.op = op;
        this.location = spawn;
    }

    public void quit() {
        online = false;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** A grant or denial set for the node, else the node's default from plugin.yml, else op only. */
    @Override
    public boolean hasPermission(String node) {
        Boolean value = permissions.get(node);
        return value != null ? value : Bukkit.getPluginManager().getPermissionDefault(node, op);
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().print("-> " + name + ": " + Server.plain(message));
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        if (level != this.level) {
            Bukkit.getServer().print("* " + name + " level " + level);
        }
        this.level = level;
    }

    public boolean teleport(Location target) {
        location = target.clone();
        Bukkit.getServer().print(String.format("* %s teleported to %s %.1f %.1f %.1f",
                name, target.getWorld().getName(), target.getX(), target.getY(), target.getZ()));
        // This always returns true, while Paper fires a PlayerTeleportEvent first and returns
        // false when a plugin cancels it.
        return true;
    }

    /**
     * The effect is only printed; it is not stored on the player.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        Bukkit.getServer().print(String.format("* %s gets %s for %d ticks (amplifier %d)",
                name, effect.getType().getName(), effect.getDuration(), effect.getAmplifier()));
        return true;
    }

    /**
     * The location, volume and pitch are ignored; only the sound name is printed.
     */
    public void playSound(Location at, String sound, float volume, float pitch) {
        Bukkit.getServer().print("* " + name + " hears " + sound);
    }

    public Location getLocation() {
        return location.clone();
    }
}

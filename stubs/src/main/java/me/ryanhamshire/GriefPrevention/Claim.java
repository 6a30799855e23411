// Stand-in for GriefPrevention's Claim: a box over all heights of one world.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;

public record Claim(String world, int minX, int minZ, int maxX, int maxZ) {

    boolean contains(Location location) {
        return location.getWorld().getName().equals(world) && location.getBlockX() >= minX && location.getBlockX() <= maxX
                && location.getBlockZ() >= minZ && location.getBlockZ() <= maxZ;
    }
}

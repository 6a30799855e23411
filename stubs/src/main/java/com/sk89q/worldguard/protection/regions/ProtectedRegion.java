// Stand-in for WorldGuard's ProtectedRegion: a box over all heights of one world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;

public record ProtectedRegion(String world, int minX, int minZ, int maxX, int maxZ) {

    public boolean contains(Location location) {
        double x = Math.floor(location.x());
        double z = Math.floor(location.z());
        return location.world().equals(world) && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
}

// Stand-in for WorldGuard's entry point: hands out the platform that holds the region container.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;

public class WorldGuard {

    private static WorldGuard instance;
    private final WorldGuardPlatform platform = new WorldGuardPlatform();

    /** The newest instance is the one getInstance gives. */
    public WorldGuard() {
        instance = this;
    }

    public static WorldGuard getInstance() {
        return instance;
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }
}

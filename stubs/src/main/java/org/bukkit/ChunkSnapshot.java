// Stand-in for the Paper API's ChunkSnapshot: block reads by in-chunk coordinates.
package org.bukkit;

public class ChunkSnapshot {

    private final World world;
    private final int baseX;
    private final int baseZ;

    ChunkSnapshot(World world, int baseX, int baseZ) {
        this.world = world;
        this.baseX = baseX;
        this.baseZ = baseZ;
    }

    /**
     * Reads the live world, unlike Paper's snapshot, which is a fixed copy.
     */
    public Material getBlockType(int x, int y, int z) {
        return world.getBlockType(baseX + x, y, baseZ + z);
    }

    public int getHighestBlockYAt(int x, int z) {
        return world.getHighestBlockYAt(baseX + x, baseZ + z);
    }
}

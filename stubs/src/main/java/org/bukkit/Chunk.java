// Stand-in for the Paper API's Chunk: a 16 by 16 column area of a world.
package org.bukkit;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        return new ChunkSnapshot(world, x << 4, z << 4);
    }
}

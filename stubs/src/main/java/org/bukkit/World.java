// Stand-in for the Paper API's World: a new server's worlds, with deterministic terrain, biomes and a border.
package org.bukkit;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Biome;

/** Blocks come from a small terrain function plus blocks that were set; loaded chunks are kept in a set. */
public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    private static final int SEA_LEVEL = 62;
    private static final Biome[] LAND_BIOMES = {Biome.PLAINS, Biome.FOREST, Biome.DESERT};

    private final Environment environment;
    private final String name;
    private final NamespacedKey key;
    private final int minHeight;
    private final int maxHeight;
    private final WorldBorder border = new WorldBorder();
    private final Map<String, Material> placed = new ConcurrentHashMap<>();
    private final Set<String> loadedChunks = ConcurrentHashMap.newKeySet();

    World(Environment environment) {
        this.environment = environment;
        switch (environment) {
            case NETHER -> { name = "world_nether"; key = NamespacedKey.minecraft("the_nether"); }
            case THE_END -> { name = "world_the_end"; key = NamespacedKey.minecraft("the_end"); }
            default -> { name = "world"; key = NamespacedKey.minecraft("overworld"); }
        }
        minHeight = environment == Environment.NORMAL ? -64 : 0;
        maxHeight = environment == Environment.NORMAL ? 320 : 256;
    }

    public String getName() {
        return name;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Completes at once and ignores generate. Paper's future may complete later and, with generate
     * false, gives null for a chunk not yet generated.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        loadedChunks.add(x + "," + z);
        return CompletableFuture.completedFuture(new Chunk(this, x, z));
    }

    public CompletableFuture<Chunk> getChunkAtAsync(Location location, boolean generate) {
        return getChunkAtAsync(location.getBlockX() >> 4, location.getBlockZ() >> 4, generate);
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(x + "," + z);
    }

    public boolean unloadChunkRequest(int x, int z) {
        return loadedChunks.remove(x + "," + z);
    }

    public Biome getBiome(int x, int y, int z) {
        return switch (environment) {
            case NETHER -> Biome.NETHER_WASTES;
            case THE_END -> Biome.THE_END;
            default -> ground(x, z) < SEA_LEVEL ? Biome.OCEAN
                    : LAND_BIOMES[Math.floorMod(Math.floorDiv(x, 512) + Math.floorDiv(z, 512), LAND_BIOMES.length)];
        };
    }

    public void setBlockType(int x, int y, int z, Material material) {
        placed.put(x + "," + y + "," + z, material);
    }

    public Material getBlockType(int x, int y, int z) {
        Material material = placed.get(x + "," + y + "," + z);
        return material != null ? material : terrain(x, y, z);
    }

    /** The highest block that is not air, or one below the world when the column is empty. */
    public int getHighestBlockYAt(int x, int z) {
        for (int y = maxHeight - 1; y >= minHeight; y--) {
            if (!getBlockType(x, y, z).isAir()) {
                return y;
            }
        }
        return minHeight - 1;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
    }

    /** The top of the solid ground: rolling land, the nether floor, or an end island (none over void). */
    private int ground(int x, int z) {
        return switch (environment) {
            case NETHER -> 36 + (int) Math.round(6 * Math.sin(x / 23.0) + 6 * Math.cos(z / 29.0));
            case THE_END -> Math.floorMod(x, 256) < 160 && Math.floorMod(z, 256) < 160
                    ? 60 + (int) Math.round(3 * Math.sin(x / 17.0)) : Integer.MIN_VALUE;
            default -> 64 + (int) Math.round(6 * Math.sin(x / 37.0) + 5 * Math.cos(z / 53.0));
        };
    }

    private Material terrain(int x, int y, int z) {
        if (y < minHeight || y >= maxHeight) {
            return Material.VOID_AIR;
        }
        int ground = ground(x, z);
        return switch (environment) {
            case NETHER -> y == 0 || y == maxHeight - 1 ? Material.BEDROCK
                    : y <= ground || y > 120 ? Material.NETHERRACK
                    : y < 32 ? Material.LAVA : Material.AIR;
            case THE_END -> y >= 50 && y <= ground ? Material.END_STONE : Material.AIR;
            default -> y == minHeight ? Material.BEDROCK
                    : y < ground - 3 ? Material.STONE
                    : y < ground ? Material.DIRT
                    : y == ground ? Material.GRASS_BLOCK
                    : y <= SEA_LEVEL ? Material.WATER : Material.AIR;
        };
    }
}

// Stand-in for the Paper API's Biome: the biomes of the stand-in worlds.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum Biome {
    PLAINS, FOREST, DESERT, OCEAN, NETHER_WASTES, THE_END;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}

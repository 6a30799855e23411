// Stand-in for the Paper API's Material: the block types the plugin names and the stand-in terrain uses.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), CAVE_AIR(false), VOID_AIR(false), WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false),
    POWDER_SNOW(false), SWEET_BERRY_BUSH(false), WITHER_ROSE(false), STONE_BUTTON(false), PALE_OAK_BUTTON(false),
    STONE(true), DIRT(true), GRASS_BLOCK(true), NETHERRACK(true), END_STONE(true), BEDROCK(true), MAGMA_BLOCK(true),
    CACTUS(true), CAMPFIRE(true), SOUL_CAMPFIRE(true), POINTED_DRIPSTONE(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Null for a name that is no material; a minecraft: prefix and any case are accepted. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

// Stand-in for the Paper API's Block: one block position in a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * A concrete class built directly here; in Paper, Block is an interface.
 */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getBlockType(x, y, z);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}

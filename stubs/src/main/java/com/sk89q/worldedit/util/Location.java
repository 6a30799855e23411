// Stand-in for WorldEdit's Location: a point in a named world.
package com.sk89q.worldedit.util;

public record Location(String world, double x, double z) {
}

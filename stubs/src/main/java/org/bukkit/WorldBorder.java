// Stand-in for the Paper API's WorldBorder: a square centred on 0,0.
package org.bukkit;

public class WorldBorder {

    private volatile double size = 60000000;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public boolean isInside(Location location) {
        double half = size / 2;
        return Math.abs(location.getX()) <= half && Math.abs(location.getZ()) <= half;
    }
}

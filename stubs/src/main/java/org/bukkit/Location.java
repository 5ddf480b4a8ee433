// Stand-in for the server API: a block position.
package org.bukkit;

/**
 * Bukkit's Location also holds a world and exact double coordinates.
 */
public class Location {

    private final int blockX;
    private final int blockY;
    private final int blockZ;

    public Location(int blockX, int blockY, int blockZ) {
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
    }

    public int getBlockX() {
        return blockX;
    }

    public int getBlockY() {
        return blockY;
    }

    public int getBlockZ() {
        return blockZ;
    }
}

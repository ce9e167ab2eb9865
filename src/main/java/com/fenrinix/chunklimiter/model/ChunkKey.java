package com.fenrinix.chunklimiter.model;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * One chunk, by world name and chunk coordinates. A chunk is 16 blocks wide, so its coordinate is
 * the block coordinate shifted right by 4, which rounds down for negative blocks too (block -1 is
 * in chunk -1).
 */
public record ChunkKey(String world, int x, int z) {

    public static ChunkKey fromBlock(Block block) {
        // For example, block x -17 >> 4 = -2, and blocks 16 to 31 all give chunk 1.
        return new ChunkKey(block.getWorld().getName(), block.getX() >> 4, block.getZ() >> 4);
    }

    public static ChunkKey fromLocation(Location location) {
        // getBlockX floors the double position first, so -0.5 becomes block -1 and chunk -1.
        return new ChunkKey(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public String toString() {
        // Log lines and messages show this exact form, e.g. "world [1, 0]".
        return world + " [" + x + ", " + z + "]";
    }
}

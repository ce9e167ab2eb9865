// Stand-in for Paper's org.bukkit.World: a name, its loaded chunks and the blocks placed in it.
package org.bukkit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public class World {
    private final String name;
    /** Loaded chunks by their coordinates (x, z). */
    public final Map<List<Integer>, Chunk> loadedChunks = new LinkedHashMap<>();
    /** Placed blocks by their coordinates (x, y, z). */
    public final Map<List<Integer>, Block> blocks = new HashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Chunk[] getLoadedChunks() {
        return loadedChunks.values().toArray(new Chunk[0]);
    }
}

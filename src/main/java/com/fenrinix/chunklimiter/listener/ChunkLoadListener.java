package com.fenrinix.chunklimiter.listener;

import com.fenrinix.chunklimiter.ChunkLimiterPlugin;
import com.fenrinix.chunklimiter.model.ChunkKey;
import com.fenrinix.chunklimiter.service.ChunkLimitService;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Keeps counts in memory only for loaded chunks: a loaded chunk's counts are read from storage,
 * and an unloaded chunk is saved and dropped. The service does both on its database thread.
 */
public class ChunkLoadListener implements Listener {

    private final ChunkLimitService service;

    public ChunkLoadListener(ChunkLimitService service, ChunkLimiterPlugin plugin) {
        this.service = service;
    }

    /**
     * MONITOR runs this after every other handler of the event. Here it only starts storage work
     * and never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        service.loadChunkAsync(keyOf(event.getChunk()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        service.unloadChunkAsync(keyOf(event.getChunk()));
    }

    private static ChunkKey keyOf(Chunk chunk) {
        // Chunk.getX and getZ are already chunk coordinates, so they are not shifted.
        return new ChunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }
}

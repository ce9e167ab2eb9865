/*
 * Lowers a player's chunk count when a tracked block is broken, so that player may place it again
 * there. The handler runs after all other handlers and only on breaks that none of them cancelled.
 */
package com.fenrinix.chunklimiter.listener;

import com.fenrinix.chunklimiter.config.ConfigManager;
import com.fenrinix.chunklimiter.model.ChunkKey;
import com.fenrinix.chunklimiter.service.ChunkLimitService;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BlockBreakListener implements Listener {

    private final ChunkLimitService service;
    private final ConfigManager config;

    public BlockBreakListener(ChunkLimitService service, ConfigManager config) {
        this.service = service;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!config.isDecrementOnBreak()) return;

        Material broken = event.getBlock().getType();
        Map<Material, Integer> tracked = config.getTrackedBlockLimits();
        if (!tracked.containsKey(broken)) return;

        ChunkKey chunk = ChunkKey.fromBlock(event.getBlock());
        // The counter lowered belongs to the breaking player, not to whoever placed the block. If
        // that player has no counter for this material in the chunk, recordBreak changes nothing.
        service.recordBreak(event.getPlayer().getUniqueId(), chunk, broken.name());
    }
}

/*
 * Enforces per-chunk limits on tracked blocks when they are placed. A placement that
 * ChunkLimitService.canPlace rejects is cancelled, and the player gets a chat message naming the
 * limit. An allowed placement is counted and then reported back as progress. The count shown uses
 * the same per-player or chunk-total choice the service makes when checking.
 */
package com.fenrinix.chunklimiter.listener;

import com.fenrinix.chunklimiter.config.ConfigManager;
import com.fenrinix.chunklimiter.model.ChunkKey;
import com.fenrinix.chunklimiter.service.ChunkLimitService;
import com.fenrinix.chunklimiter.util.MessageUtil;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class BlockPlaceListener implements Listener {

    private final ChunkLimitService service;
    private final ConfigManager config;

    public BlockPlaceListener(ChunkLimitService service, ConfigManager config) {
        this.service = service;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Material placed = event.getBlockPlaced().getType();
        Map<Material, Integer> tracked = config.getTrackedBlockLimits();
        // Untracked materials pass through with no counter and no message.
        if (!tracked.containsKey(placed)) return;

        Player player = event.getPlayer();
        ChunkKey chunk = ChunkKey.fromBlock(event.getBlockPlaced());
        String matName = placed.name();

        if (!service.canPlace(player, chunk, matName)) {
            event.setCancelled(true);
            int limit = service.getEffectiveLimit(player, matName);
            Component denied = MessageUtil.format(
                    config.getDeniedMessage(),
                    Map.of("limit", String.valueOf(limit))
            );
            MessageUtil.sendChat(player, denied);
            return;
        }

        // Placements by bypass players are recorded too, so in chunk-total mode their blocks still
        // count toward the total other players are held to.
        service.recordPlacement(player.getUniqueId(), chunk, matName);

        int limit = service.getEffectiveLimit(player, matName);
        int count;
        // The count is read after recording, so it includes this block. With a limit of 5 and 4
        // already placed, count is 5 and remaining is 0.
        if (config.getMode() == ConfigManager.LimitMode.PER_CHUNK_TOTAL) {
            count = service.getTotalCount(chunk, matName);
        } else {
            count = service.getCount(player.getUniqueId(), chunk, matName);
        }
        // The clamp keeps remaining from going negative, for example when the limit is -1
        // (unlimited) or when an override was lowered below the current count.
        int remaining = Math.max(0, limit - count);

        if (!service.hasBypass(player)) {
            Component progress = MessageUtil.format(
                    config.getProgressMessage(),
                    Map.of(
                            "count", String.valueOf(count),
                            "limit", String.valueOf(limit),
                            "remaining", String.valueOf(remaining)
                    )
            );
            MessageUtil.sendFeedback(player, progress, config.getFeedbackType());
        }
    }
}

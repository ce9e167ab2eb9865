/*
 * Applies the same per-chunk limits to placed entities, keyed by entity type name instead of block
 * material. A rejected placement is cancelled with the denied message. An accepted one is counted,
 * and players without bypass get a progress message computed after the increment.
 */
package com.fenrinix.chunklimiter.listener;

import com.fenrinix.chunklimiter.config.ConfigManager;
import com.fenrinix.chunklimiter.model.ChunkKey;
import com.fenrinix.chunklimiter.service.ChunkLimitService;
import com.fenrinix.chunklimiter.util.MessageUtil;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPlaceEvent;

public class EntityPlaceListener implements Listener {

    private final ChunkLimitService service;
    private final ConfigManager config;

    public EntityPlaceListener(ChunkLimitService service, ConfigManager config) {
        this.service = service;
        this.config = config;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        Player player = event.getPlayer();
        // Placements with no player behind them are neither limited nor counted.
        if (player == null) return;

        Entity entity = event.getEntity();
        String entityTypeName = entity.getType().name();

        Map<String, Integer> tracked = config.getTrackedEntityLimits();
        // Entity limits are keyed by the type's enum name string, while block limits are keyed by
        // Material.
        if (!tracked.containsKey(entityTypeName)) return;

        // The chunk comes from the entity's location, since no block is placed.
        ChunkKey chunk = ChunkKey.fromLocation(entity.getLocation());

        // getEffectiveLimit reads entity limits only when entity tracking is enabled in config.
        // Otherwise it returns -1, and canPlace allows the placement.
        if (!service.canPlace(player, chunk, entityTypeName)) {
            event.setCancelled(true);
            int limit = service.getEffectiveLimit(player, entityTypeName);
            Component denied = MessageUtil.format(
                    config.getDeniedMessage(),
                    Map.of("limit", String.valueOf(limit))
            );
            MessageUtil.sendChat(player, denied);
            return;
        }

        service.recordPlacement(player.getUniqueId(), chunk, entityTypeName);

        // Unlike the block listener, the limit and count are looked up only for players who will
        // receive the message.
        if (!service.hasBypass(player)) {
            int limit = service.getEffectiveLimit(player, entityTypeName);
            int count;
            if (config.getMode() == ConfigManager.LimitMode.PER_CHUNK_TOTAL) {
                count = service.getTotalCount(chunk, entityTypeName);
            } else {
                count = service.getCount(player.getUniqueId(), chunk, entityTypeName);
            }
            // The count already includes this entity, so placing the last allowed one shows
            // remaining 0.
            int remaining = Math.max(0, limit - count);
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

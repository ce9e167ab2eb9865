// Stand-in for Paper's org.bukkit.event.entity.EntityPlaceEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityPlaceEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Player player;

    public EntityPlaceEvent(Entity entity, Player player) {
        this.entity = entity;
        this.player = player;
    }

    public Entity getEntity() {
        return entity;
    }

    public Player getPlayer() {
        return player;
    }
}

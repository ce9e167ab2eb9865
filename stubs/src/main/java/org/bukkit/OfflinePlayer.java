// Stand-in for Paper's org.bukkit.OfflinePlayer: ids are derived from names, as in offline mode.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OfflinePlayer {
    private final UUID id;
    private final String name;
    private final boolean playedBefore;

    public OfflinePlayer(UUID id, String name, boolean playedBefore) {
        this.id = id;
        this.name = name;
        this.playedBefore = playedBefore;
    }

    public static UUID idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(id) != null;
    }
}

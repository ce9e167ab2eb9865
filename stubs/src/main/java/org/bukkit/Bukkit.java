// Stand-in for Paper's org.bukkit.Bukkit: the static calls, answered by the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Replaces any earlier server; Bukkit's throws once one is set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }
}

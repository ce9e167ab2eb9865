// Stand-in for Paper's org.bukkit.Server: the calls the plug-in makes; standin.StandInServer implements it.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}

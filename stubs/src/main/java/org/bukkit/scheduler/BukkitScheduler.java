// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: delay and period are in ticks of 50 ms.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period);
}

/*
 * Wires the plugin together at startup. It reads configuration, picks and opens a storage backend,
 * and builds the limit service on top of both. It then registers listeners, queues loads for
 * chunks already in memory, registers commands and schedules a repeating asynchronous flush. The
 * config, storage and service fields are shared by the listeners, the command tree and the
 * scheduled task. Storage must therefore be initialized before the service is built, and shutdown
 * reverses that order: stop the timer, shut down the service, then close storage. Reload flushes,
 * rereads config and reschedules the flush timer with the new interval.
 */
package com.fenrinix.chunklimiter;

import com.fenrinix.chunklimiter.command.ChunkLimiterCommand;
import com.fenrinix.chunklimiter.config.ConfigManager;
import com.fenrinix.chunklimiter.lib.faststats.Metrics;
import com.fenrinix.chunklimiter.lib.faststats.bukkit.BukkitContext;
import com.fenrinix.chunklimiter.listener.BlockBreakListener;
import com.fenrinix.chunklimiter.listener.BlockPlaceListener;
import com.fenrinix.chunklimiter.listener.ChunkLoadListener;
import com.fenrinix.chunklimiter.listener.EntityPlaceListener;
import com.fenrinix.chunklimiter.model.ChunkKey;
import com.fenrinix.chunklimiter.service.ChunkLimitService;
import com.fenrinix.chunklimiter.storage.MySQLStorage;
import com.fenrinix.chunklimiter.storage.SQLiteStorage;
import com.fenrinix.chunklimiter.storage.StorageManager;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class ChunkLimiterPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private StorageManager storageManager;
    private ChunkLimitService limitService;
    private BukkitTask flushTask;
    /**
     * Built during field initialization, before onEnable runs; it is marked ready as the first
     * step of onEnable and shut down as the last step of onDisable, after storage has closed.
     */
    private final BukkitContext faststatsContext = new BukkitContext.Factory(this, "YOUR_FASTSTATS_TOKEN").metrics(Metrics.Factory::create).create();

    @Override
    public void onEnable() {
        faststatsContext.ready();

        // Load configuration
        this.configManager = new ConfigManager(this);
        getLogger().info("Configuration loaded. Tracking " +
                configManager.getTrackedBlockLimits().size() + " block types.");

        // Initialize storage
        this.storageManager = createStorageManager();
        // If the backend fails to open, the plugin disables itself and returns before the service,
        // listeners, commands or flush task exist, which is why onDisable null-checks the task,
        // service and storage fields.
        try {
            storageManager.initialize();
        } catch (Exception e) {
            getLogger().severe("Failed to initialize storage backend! Disabling plugin.");
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize limit service
        this.limitService = new ChunkLimitService(configManager, storageManager, getLogger());

        // Register listeners
        registerListeners();

        // Pre-load data for already-loaded chunks
        for (World world : getServer().getWorlds()) {
            // Chunks already in memory at enable time were loaded before any of this plugin's
            // listeners existed, so their data is requested here explicitly, one async load per
            // chunk, keyed by world name and chunk coordinates.
            for (Chunk chunk : world.getLoadedChunks()) {
                ChunkKey key = new ChunkKey(world.getName(), chunk.getX(), chunk.getZ());
                limitService.loadChunkAsync(key);
            }
        }

        // Register commands
        registerCommands();

        // Start periodic flush task
        startFlushTask();

        getLogger().info("ChunkLimiter v" + getPluginMeta().getVersion() + " enabled successfully!");
    }

    @Override
    public void onDisable() {
        // Cancel flush task
        if (flushTask != null) {
            // Cancelling the timer first stops it from starting another async flush while the
            // service is being shut down below; the field is cleared so a later null check sees no
            // task.
            flushTask.cancel();
            flushTask = null;
        }

        // Flush all pending writes and save
        if (limitService != null) {
            getLogger().info("Shutting down limit service and flushing all cached data...");
            // Runs before storage is closed so cached counts can still be written through the open
            // backend.
            limitService.shutdown();
        }

        // Close storage
        if (storageManager != null) {
            storageManager.close();
        }

        faststatsContext.shutdown();

        getLogger().info("ChunkLimiter disabled.");
    }

    private StorageManager createStorageManager() {
        // Any storage type other than exactly "mysql" falls through to SQLite, stored under the
        // plugin's data folder.
        return switch (configManager.getStorageType()) {
            case "mysql" -> {
                getLogger().info("Using MySQL storage backend.");
                yield new MySQLStorage(configManager, getLogger());
            }
            default -> {
                getLogger().info("Using SQLite storage backend.");
                yield new SQLiteStorage(getDataFolder(), getLogger());
            }
        };
    }

    private void registerListeners() {
        PluginManager pm = getServer().getPluginManager();

        pm.registerEvents(new BlockPlaceListener(limitService, configManager), this);
        pm.registerEvents(new BlockBreakListener(limitService, configManager), this);
        pm.registerEvents(new ChunkLoadListener(limitService, this), this);

        // Optional entity tracking
        if (configManager.isTrackEntities()) {
            pm.registerEvents(new EntityPlaceListener(limitService, configManager), this);
            getLogger().info("Entity placement tracking enabled for: " +
                    configManager.getTrackedEntityLimits().keySet());
        }
    }

    private void registerCommands() {
        // Commands go through Paper's lifecycle COMMANDS event; each time the handler runs it
        // builds a new command object wired to the shared service, config and reloadPlugin as the
        // reload callback.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            ChunkLimiterCommand cmd = new ChunkLimiterCommand(limitService, configManager, this::reloadPlugin);
            cmd.register(event.registrar());
        });
    }

    private void startFlushTask() {
        // Seconds are converted to server ticks at 20 per second, e.g. 30 seconds gives 600 ticks.
        // The value is used both as the initial delay and the period, so the first flush happens
        // one full interval after start.
        int intervalTicks = configManager.getFlushIntervalSeconds() * 20;
        // The timer body runs off the main server thread, so each flush goes through the service's
        // async flush path.
        flushTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            limitService.flushAllAsync();
        }, intervalTicks, intervalTicks);
        getLogger().info("Periodic flush task started (every " + configManager.getFlushIntervalSeconds() + "s).");
    }

    /**
     * Pending data is flushed before the config is reread so counts gathered under the old
     * settings are saved first. The running timer is then cancelled and replaced, because its
     * period was fixed from the old interval when it was scheduled.
     */
    private void reloadPlugin() {
        // First flush pending data
        limitService.flushAll();

        // Reload config
        configManager.reload();

        getLogger().info("Configuration reloaded. Now tracking " +
                configManager.getTrackedBlockLimits().size() + " block types.");

        // Restart flush task with updated interval
        if (flushTask != null) {
            flushTask.cancel();
        }
        startFlushTask();
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ChunkLimitService getLimitService() {
        return limitService;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }
}

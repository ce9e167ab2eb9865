// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: the server sets it up with init() before enabling it.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private final LifecycleEventManager lifecycleManager = new LifecycleEventManager();
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(meta.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Runs onEnable or onDisable when the state changes. */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public Server getServer() {
        return server;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }

    /** Copies the jar's config.yml into the data folder unless a file is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        // A jar without config.yml ends in a NullPointerException here; Bukkit's saveResource
        // throws IllegalArgumentException.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Keys missing from the file give the caller's default here; Bukkit's reloadConfig also
        // falls back to the jar's config.yml.
        config = new FileConfiguration(new File(dataFolder, "config.yml"));
    }
}

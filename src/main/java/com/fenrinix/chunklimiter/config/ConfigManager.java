package com.fenrinix.chunklimiter.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads config.yml from the plugin data folder, where the default is copied on first start. The
 * limit maps are rebuilt on every {@link #reload()}.
 */
public class ConfigManager {

    /** Whose placements count against a limit in one chunk. */
    public enum LimitMode {
        /** Each player has their own count per chunk. */
        PER_PLAYER,
        /** Every player's placements count together. */
        PER_CHUNK_TOTAL
    }

    /** Where progress messages are shown. */
    public enum FeedbackType {
        CHAT,
        ACTION_BAR
    }

    private final JavaPlugin plugin;
    private FileConfiguration config;
    private Map<Material, Integer> trackedBlockLimits;
    private Map<String, Integer> trackedEntityLimits;
    private Map<String, Map<String, Integer>> permissionTiers;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // saveDefaultConfig copies the bundled config.yml only when no file exists yet, so a
        // server owner's edits survive restarts.
        plugin.saveDefaultConfig();
        reload();
    }

    public void reload() {
        // The file is re-read from disk before getConfig, so edits made since start take effect
        // here.
        plugin.reloadConfig();
        config = plugin.getConfig();

        // Built in a local map and assigned whole at the end, so a getter never returns a
        // half-filled map. A map handed out earlier keeps the old limits.
        Map<Material, Integer> blocks = new LinkedHashMap<>();
        readLimits(config.getConfigurationSection("limits.blocks")).forEach((name, limit) -> {
            // matchMaterial accepts any case. An unknown name is logged and dropped, so it never
            // fails the reload.
            Material material = Material.matchMaterial(name);
            if (material == null) {
                plugin.getLogger().warning("Unknown block type in config.yml: " + name);
            } else {
                blocks.put(material, limit);
            }
        });
        trackedBlockLimits = blocks;
        // Entity names are kept as written (upper-cased) and are not checked against real entity
        // types.
        trackedEntityLimits = readLimits(config.getConfigurationSection("limits.entities"));

        // Permission nodes hold dots, which the config API reads as path separators, so each tier
        // is keyed by a plain name and granted by chunklimiter.tier.<name>.
        Map<String, Map<String, Integer>> tiers = new LinkedHashMap<>();
        ConfigurationSection tierSection = config.getConfigurationSection("permission-tiers");
        if (tierSection != null) {
            // Only direct children are read, and each one is a tier name.
            for (String tier : tierSection.getKeys(false)) {
                // A tier whose value is not a section gives an empty limit map, since readLimits
                // takes null as empty.
                tiers.put("chunklimiter.tier." + tier, readLimits(tierSection.getConfigurationSection(tier)));
            }
        }
        permissionTiers = tiers;
    }

    /** Limits by upper-case block or entity type name. */
    private static Map<String, Integer> readLimits(ConfigurationSection section) {
        Map<String, Integer> limits = new LinkedHashMap<>();
        if (section != null) {
            for (String name : section.getKeys(false)) {
                // Upper-casing lets lookups by enum name match any case in the file, and two keys
                // that differ only in case keep the later one. A value that is not a number reads
                // as -1. Insertion order follows the file, which fixes the order of command
                // suggestions.
                limits.put(name.toUpperCase(Locale.ROOT), section.getInt(name, -1));
            }
        }
        return limits;
    }

    public String getStorageType() {
        // Lower-cased so that "SQLite" and "sqlite" select the same backend.
        return config.getString("storage.type", "sqlite").toLowerCase(Locale.ROOT);
    }

    public String getMySQLHost() {
        return config.getString("storage.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return config.getInt("storage.mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return config.getString("storage.mysql.database", "chunklimiter");
    }

    public String getMySQLUsername() {
        return config.getString("storage.mysql.username", "chunklimiter");
    }

    public String getMySQLPassword() {
        return config.getString("storage.mysql.password", "");
    }

    public int getFlushIntervalSeconds() {
        return config.getInt("flush-interval-seconds", 30);
    }

    public LimitMode getMode() {
        // A value that names no LimitMode makes valueOf throw IllegalArgumentException.
        return LimitMode.valueOf(config.getString("mode", "PER_PLAYER").toUpperCase(Locale.ROOT));
    }

    public boolean isDecrementOnBreak() {
        return config.getBoolean("decrement-on-break", true);
    }

    public boolean isTrackEntities() {
        return config.getBoolean("track-entities", false);
    }

    public Map<Material, Integer> getTrackedBlockLimits() {
        return trackedBlockLimits;
    }

    /** Keyed by entity type name, e.g. ARMOR_STAND. */
    public Map<String, Integer> getTrackedEntityLimits() {
        return trackedEntityLimits;
    }

    /** Permission node to the limits it grants, by block or entity type name. */
    public Map<String, Map<String, Integer>> getPermissionTiers() {
        return permissionTiers;
    }

    public FeedbackType getFeedbackType() {
        // A value that names no FeedbackType makes valueOf throw IllegalArgumentException.
        return FeedbackType.valueOf(config.getString("feedback-type", "ACTION_BAR").toUpperCase(Locale.ROOT));
    }

    public String getDeniedMessage() {
        // A missing message gives an empty template.
        return config.getString("messages.denied", "");
    }

    public String getProgressMessage() {
        return config.getString("messages.progress", "");
    }

    public String getLimitSetMessage() {
        return config.getString("messages.limit-set", "");
    }

    public String getBypassGrantedMessage() {
        return config.getString("messages.bypass-granted", "");
    }

    public String getBypassRevokedMessage() {
        return config.getString("messages.bypass-revoked", "");
    }

    public String getResetDoneMessage() {
        return config.getString("messages.reset-done", "");
    }

    public String getReloadDoneMessage() {
        return config.getString("messages.reload-done", "");
    }
}

package com.fenrinix.chunklimiter.service;

import com.fenrinix.chunklimiter.config.ConfigManager;
import com.fenrinix.chunklimiter.model.ChunkKey;
import com.fenrinix.chunklimiter.storage.StorageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Core business logic for ChunkLimiter.
 *
 * <p><b>Thread model:</b>
 * <ul>
 *   <li>In-memory counters are backed by {@link ConcurrentHashMap} + {@link AtomicInteger} —
 *       lock-free increment/decrement.</li>
 *   <li>Persistent storage operations are dispatched to a dedicated single-thread executor
 *       ({@code db-worker}) via {@link #loadChunkAsync}, {@link #unloadChunkAsync}, and
 *       {@link #flushAllAsync}. This keeps database I/O off the calling thread.</li>
 *   <li>For per-player overrides and bypass state, the in-memory mutation happens
 *       immediately on the calling thread (so the effect is instant), and the DB write is
 *       dispatched to db-worker.</li>
 * </ul>
 *
 * <p><b>Counter key structure:</b><pre>
 *   chunkCounters[ChunkKey]
 *       [UUID playerUuid]
 *           [String material, AtomicInteger count]
 * </pre>
 *
 * <p><b>Limit resolution (the highest value wins):</b>
 * <ol>
 *   <li>Config base limit</li>
 *   <li>Matching permission tiers</li>
 *   <li>Per-player override ({@link #setPlayerOverride})</li>
 * </ol>
 * Bypass check ({@link #hasBypass}) short-circuits all of the above in {@link #canPlace}.
 */
public class ChunkLimitService {

    private final ConfigManager config;
    private final StorageManager storage;
    private final Logger logger;

    /** Single-thread executor for all database I/O. */
    private final ExecutorService dbExecutor;

    /**
     * Live in-memory counters.
     * Map<ChunkKey, Map<playerUUID, Map<material, AtomicInteger>>>
     *
     * {@link AtomicInteger} allows count increments without locking.
     */
    private final ConcurrentHashMap<ChunkKey, ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>>> chunkCounters
            = new ConcurrentHashMap<>();

    /** Chunks that have been loaded from DB and whose data is in memory. */
    private final Set<ChunkKey> loadedChunks = ConcurrentHashMap.newKeySet();

    /**
     * Chunks that have been modified since their last DB flush.
     * Populated on {@link #recordPlacement} / {@link #recordBreak}; consumed by {@link #flushAll}.
     */
    private final Set<ChunkKey> dirtyChunks = ConcurrentHashMap.newKeySet();

    /** Per-player permanent overrides loaded from DB at startup. */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<String, Integer>> playerOverrides
            = new ConcurrentHashMap<>();

    /** UUIDs of players currently in bypass mode. */
    private final Set<UUID> bypassPlayers = ConcurrentHashMap.newKeySet();

    public ChunkLimitService(ConfigManager config, StorageManager storage, Logger logger) {
        this.config = config;
        this.storage = storage;
        this.logger = logger;
        // Only one worker thread runs, so submitted loads, unloads, flushes and override writes
        // run in submission order.
        this.dbExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "chunklimiter-db-worker");
            // A daemon thread does not keep the JVM alive if shutdown is never called.
            t.setDaemon(true);
            return t;
        });

        // Load persistent player data into memory (synchronously, once at construction)
        try {
            Map<UUID, Map<String, Integer>> overrides = storage.loadAllOverrides();
            for (Map.Entry<UUID, Map<String, Integer>> e : overrides.entrySet()) {
                playerOverrides.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
            }
            bypassPlayers.addAll(storage.loadAllBypasses());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load player overrides/bypasses from storage", e);
        }
    }

    // ── Async DB operations ─────────────────────────────────────────────────────────────────────

    /**
     * Asynchronously loads a chunk's player-limit data from the database into the in-memory store.
     * The DB read runs on the db-worker executor; memory population also happens there (it only
     * touches ConcurrentHashMaps, which are safe across threads). A failed read is logged, and the
     * chunk stays out of the loaded set, so its stored counts are not saved over.
     */
    public void loadChunkAsync(ChunkKey chunk) {
        dbExecutor.submit(() -> {
            try {
                loadChunk(chunk);
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Failed to load chunk " + chunk + " from storage", e);
            }
        });
    }

    /**
     * Asynchronously unloads a chunk: removal from memory and the DB write both run on the
     * db-worker executor via {@link #unloadChunk(ChunkKey)}.
     */
    public void unloadChunkAsync(ChunkKey chunk) {
        dbExecutor.submit(() -> unloadChunk(chunk));
    }

    /**
     * Asynchronously flushes all dirty chunks to the database by running {@link #flushAll()}
     * on the db-worker executor.
     */
    public void flushAllAsync() {
        dbExecutor.submit(this::flushAll);
    }

    // ── Core placement / breaking logic ────────────────────────────────────────────────────────

    /**
     * Checks whether the given player is allowed to place one more block of {@code material}
     * in {@code chunk}.
     *
     * @return {@code true} if the placement is permitted.
     */
    public boolean canPlace(Player player, ChunkKey chunk, String material) {
        UUID uuid = player.getUniqueId();
        // Bypass is checked before any limit lookup, so a bypassing player is never denied.
        if (hasBypass(player)) return true;

        int limit = getEffectiveLimit(player, material);
        // Also true for a material that is not tracked at all, since getEffectiveLimit returns -1
        // for it.
        if (limit < 0) return true; // -1 = unlimited

        int currentCount = getCurrentCount(uuid, chunk, material);
        // Strict less-than means a limit of 0 denies every placement, and a limit of 3 allows a
        // fourth only while the count is 2.
        return currentCount < limit;
    }

    /**
     * Records a successful block placement and increments the in-memory counter.
     * Marks the chunk as dirty so the next flush cycle will persist the change.
     */
    public void recordPlacement(UUID playerUuid, ChunkKey chunk, String material) {
        // The counter is created on first use, so a placement in a chunk not yet loaded from
        // storage starts from 0.
        AtomicInteger counter = getOrCreatePlayerCounter(chunk, playerUuid, material);
        counter.incrementAndGet();
        dirtyChunks.add(chunk);
    }

    /**
     * Records a block break and decrements the in-memory counter (only when
     * decrement-on-break is enabled in config).
     */
    public void recordBreak(UUID playerUuid, ChunkKey chunk, String material) {
        if (!config.isDecrementOnBreak()) return;

        ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap = chunkCounters.get(chunk);
        if (chunkMap == null) return;

        ConcurrentHashMap<String, AtomicInteger> playerMap = chunkMap.get(playerUuid);
        if (playerMap == null) return;

        AtomicInteger counter = playerMap.get(material);
        // A break with no counter for this player is ignored, so breaking blocks another player
        // placed never changes their count.
        if (counter != null) {
            // Clamp to zero — counter should never go negative
            counter.updateAndGet(v -> Math.max(0, v - 1));
            dirtyChunks.add(chunk);
        }
    }

    // ── Query methods ───────────────────────────────────────────────────────────────────────────

    /** Returns the current in-memory placement count for a player/chunk/material triple. */
    public int getCount(UUID playerUuid, ChunkKey chunk, String material) {
        return getCurrentCount(playerUuid, chunk, material);
    }

    /** Returns the total placement count for a material across ALL players in a chunk. */
    public int getTotalCount(ChunkKey chunk, String material) {
        ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap = chunkCounters.get(chunk);
        if (chunkMap == null) return 0;
        int total = 0;
        for (ConcurrentHashMap<String, AtomicInteger> playerMap : chunkMap.values()) {
            AtomicInteger counter = playerMap.get(material);
            if (counter != null) total += counter.get();
        }
        return total;
    }

    /**
     * Returns a breakdown of block counts per player in a chunk.
     * The returned map is a snapshot — safe to iterate from any thread.
     *
     * @return Map<playerUUID, Map<materialName, count>>
     */
    public Map<UUID, Map<String, Integer>> getChunkBreakdown(ChunkKey chunk) {
        ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap = chunkCounters.get(chunk);
        if (chunkMap == null) return Collections.emptyMap();

        Map<UUID, Map<String, Integer>> result = new LinkedHashMap<>();
        chunkMap.forEach((uuid, playerMap) -> {
            Map<String, Integer> matCounts = new LinkedHashMap<>();
            playerMap.forEach((mat, counter) -> {
                int val = counter.get();
                // Zero counts are left out, and players whose counts are all zero do not appear at
                // all.
                if (val > 0) matCounts.put(mat, val);
            });
            if (!matCounts.isEmpty()) result.put(uuid, matCounts);
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Calculates the effective limit for a material for this specific player, applying
     * all permission tiers and overrides. Returns -1 if unlimited.
     *
     * @param player   the player to resolve the limit for
     * @param material the material name (e.g. "HOPPER" or "SPAWNER")
     */
    public int getEffectiveLimit(Player player, String material) {
        UUID uuid = player.getUniqueId();

        // 1. Start with base config limit
        int limit = -1;
        // Block limits are found by matching enum names, so a block name wins over an entity with
        // the same name.
        Map<Material, Integer> tracked = config.getTrackedBlockLimits();
        for (Map.Entry<Material, Integer> e : tracked.entrySet()) {
            if (e.getKey().name().equals(material)) {
                limit = e.getValue();
                break;
            }
        }
        // Entity limits are checked only when entity tracking is on, even though the entity
        // listener checks the map without that flag.
        if (limit == -1 && config.isTrackEntities()) {
            Integer lim = config.getTrackedEntityLimits().get(material);
            if (lim != null) limit = lim;
        }
        // Tiers and overrides are never applied to untracked materials. An override alone cannot
        // make a material limited.
        if (limit == -1) return -1; // not tracked at all

        // 2. Apply highest matching permission tier
        for (Map.Entry<String, Map<String, Integer>> tier : config.getPermissionTiers().entrySet()) {
            if (player.hasPermission(tier.getKey())) {
                Integer tierLimit = tier.getValue().get(material);
                if (tierLimit != null) {
                    // Tiers can only raise the limit. A tier value lower than the base limit has
                    // no effect.
                    limit = Math.max(limit, tierLimit);
                }
            }
        }

        // 3. Apply per-player override if it is higher
        ConcurrentHashMap<String, Integer> overrides = playerOverrides.get(uuid);
        if (overrides != null) {
            Integer override = overrides.get(material);
            // An override also only raises the limit, so it cannot lower a player below the base
            // or tier limit.
            if (override != null) limit = Math.max(limit, override);
        }

        return limit;
    }

    // ── Player management ───────────────────────────────────────────────────────────────────────

    /** Returns true if the player is in bypass mode or has the bypass permission node. */
    public boolean hasBypass(Player player) {
        return bypassPlayers.contains(player.getUniqueId())
                || player.hasPermission("chunklimiter.bypass");
    }

    /**
     * Sets a per-player limit override for a material.
     * The in-memory map is updated synchronously (instant effect), and the DB write is
     * submitted to the db-worker executor (non-blocking).
     *
     * @param playerUuid player/offline player UUID
     * @param material   material name
     * @param limit      new limit; pass a negative value to remove the override
     */
    public void setPlayerOverride(UUID playerUuid, String material, int limit) {
        // A negative limit removes the override. The empty per-player map is dropped so it does
        // not stay in memory.
        if (limit < 0) {
            ConcurrentHashMap<String, Integer> map = playerOverrides.get(playerUuid);
            if (map != null) {
                map.remove(material);
                if (map.isEmpty()) playerOverrides.remove(playerUuid);
            }
        } else {
            playerOverrides.computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>()).put(material, limit);
        }
        // Persist to DB without blocking
        dbExecutor.submit(() -> storage.savePlayerOverride(playerUuid, material, limit));
    }

    /**
     * Enables or disables bypass mode for a player.
     * The in-memory set is updated synchronously, DB write is async.
     *
     * @param playerUuid the player UUID
     * @param bypass     true to enable, false to disable
     */
    public void setBypass(UUID playerUuid, boolean bypass) {
        if (bypass) {
            bypassPlayers.add(playerUuid);
        } else {
            bypassPlayers.remove(playerUuid);
        }
        // Persist without blocking
        dbExecutor.submit(() -> storage.saveBypassState(playerUuid, bypass));
    }

    /**
     * Resets (deletes) stored data for a player — in memory and in the database.
     *
     * @param playerUuid the player to reset
     * @param chunk      the chunk to reset within, or null for all chunks
     */
    public void resetPlayer(UUID playerUuid, ChunkKey chunk) {
        if (chunk != null) {
            // Remove from in-memory counters for the chunk
            ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap = chunkCounters.get(chunk);
            if (chunkMap != null) {
                // Removing the player marks the chunk dirty, so the next flush writes it without
                // their entries.
                chunkMap.remove(playerUuid);
                dirtyChunks.add(chunk);
            }
        } else {
            // Wipe the player from all chunks in memory
            chunkCounters.forEach((key, chunkMap) -> {
                if (chunkMap.remove(playerUuid) != null) {
                    dirtyChunks.add(key);
                }
            });
        }
        // Wipe from DB without blocking
        dbExecutor.submit(() -> storage.deletePlayerData(playerUuid, chunk));
    }

    // ── Persistence ─────────────────────────────────────────────────────────────────────────────

    /**
     * Loads a chunk's block/entity data from the database into the in-memory structures.
     * Skipped if the chunk is already loaded.
     */
    public void loadChunk(ChunkKey chunk) {
        // The check and the later add are not atomic. Loads run in order on the single db-worker,
        // which is what keeps them from duplicating.
        if (loadedChunks.contains(chunk)) return;

        Map<UUID, Map<String, Integer>> data = storage.loadChunkData(chunk);

        // Populate in-memory structure from the loaded data
        ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap =
                chunkCounters.computeIfAbsent(chunk, k -> new ConcurrentHashMap<>());

        data.forEach((uuid, matMap) -> {
            ConcurrentHashMap<String, AtomicInteger> playerMap =
                    chunkMap.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
            matMap.forEach((mat, count) -> {
                AtomicInteger counter = playerMap.computeIfAbsent(mat, k -> new AtomicInteger(0));
                // addAndGet merges stored counts with live ones. A second load of the same chunk
                // would double them, which is why the loaded-set guard matters.
                counter.addAndGet(count);
            });
        });

        loadedChunks.add(chunk);
    }

    /**
     * Synchronously flushes a chunk's in-memory data to the database and removes it from
     * active tracking.
     *
     * @param chunk the chunk to unload
     */
    public void unloadChunk(ChunkKey chunk) {
        // The chunk is removed from memory before saving, so later placements in it start a new
        // map. If the chunk loads again, those counts are added to the saved ones.
        ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap =
                chunkCounters.remove(chunk);
        boolean loaded = loadedChunks.remove(chunk);
        // The dirty mark is cleared because this unload writes the chunk now.
        dirtyChunks.remove(chunk);

        // An empty or missing chunk map, or one whose load from storage failed, is not saved, so
        // storage keeps whatever it already had for that chunk.
        if (!loaded || chunkMap == null || chunkMap.isEmpty()) return;

        // Build the save structure and persist synchronously
        Map<UUID, Map<String, Integer>> data = new HashMap<>();
        chunkMap.forEach((uuid, playerMap) -> {
            Map<String, Integer> matData = new HashMap<>();
            playerMap.forEach((mat, counter) -> matData.put(mat, counter.get()));
            if (!matData.isEmpty()) data.put(uuid, matData);
        });

        storage.saveChunkData(chunk, data);
    }

    /**
     * Synchronously saves all dirty (modified) chunks to the database.
     *
     * <p><b>Thread safety:</b> The dirty-chunk set is snapshotted (copied) at the start so
     * that concurrent modifications during the flush don't affect the iteration.
     */
    public void flushAll() {
        // Snapshot of dirty set — remove entries as we process them
        // so a chunk that becomes dirty again during the flush is kept for the next one
        Set<ChunkKey> toFlush = new HashSet<>(dirtyChunks);
        dirtyChunks.removeAll(toFlush);

        for (ChunkKey chunk : toFlush) {
            ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap =
                    chunkCounters.get(chunk);
            // Chunks already unloaded are skipped here, since unloadChunk has already saved them, and
            // so are chunks not loaded from storage, whose stored counts would be lost.
            if (chunkMap == null || !loadedChunks.contains(chunk)) continue;

            Map<UUID, Map<String, Integer>> data = new HashMap<>();
            chunkMap.forEach((uuid, playerMap) -> {
                Map<String, Integer> matData = new HashMap<>();
                playerMap.forEach((mat, counter) -> matData.put(mat, counter.get()));
                if (!matData.isEmpty()) data.put(uuid, matData);
            });

            // Zero counts are still written here, unlike in getChunkBreakdown.
            storage.saveChunkData(chunk, data);
        }
    }

    /**
     * Flushes ALL in-memory data to the database, clears state and stops the db-worker
     * executor, waiting for pending work to finish.
     */
    public void shutdown() {
        // Run the final flush on the db-worker thread then wait for it
        dbExecutor.submit(this::flushAllForShutdownSync);

        dbExecutor.shutdown();
        try {
            // Allow up to 15 seconds for the final flush to complete
            if (!dbExecutor.awaitTermination(15, TimeUnit.SECONDS)) {
                logger.warning("DB executor did not terminate cleanly; forcing shutdown.");
                dbExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            dbExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** Synchronous flush used only during shutdown. Runs on the db-worker thread. */
    private void flushAllForShutdownSync() {
        logger.info("Executing final flush of all chunks...");
        // Every loaded chunk in memory is saved, not only dirty ones, so a failed or skipped earlier
        // flush is still covered.
        for (Map.Entry<ChunkKey, ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>>> entry
                : chunkCounters.entrySet()) {

            ChunkKey chunk = entry.getKey();
            if (!loadedChunks.contains(chunk)) continue;
            ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap = entry.getValue();

            // Build structures
            Map<UUID, Map<String, Integer>> data = new HashMap<>();
            chunkMap.forEach((uuid, playerMap) -> {
                Map<String, Integer> matData = new HashMap<>();
                playerMap.forEach((mat, counter) -> matData.put(mat, counter.get()));
                if (!matData.isEmpty()) data.put(uuid, matData);
            });

            storage.saveChunkData(chunk, data);
        }

        // State is cleared only after every save returns. An exception in any save skips the clear
        // and the remaining chunks.
        chunkCounters.clear();
        loadedChunks.clear();
        dirtyChunks.clear();
    }

    // ── Internal helpers ────────────────────────────────────────────────────────────────────────

    /**
     * Gets the current placement count respecting the configured {@link ConfigManager.LimitMode}.
     * - PER_CHUNK_TOTAL: returns the sum across ALL players in the chunk
     * - otherwise: returns that player's count in the chunk
     */
    private int getCurrentCount(UUID playerUuid, ChunkKey chunk, String material) {
        // In PER_CHUNK_TOTAL mode every player's placements count against the limit, but each
        // player's own limit and bypass are still used.
        if (config.getMode() == ConfigManager.LimitMode.PER_CHUNK_TOTAL) {
            return getTotalCount(chunk, material);
        }
        ConcurrentHashMap<UUID, ConcurrentHashMap<String, AtomicInteger>> chunkMap = chunkCounters.get(chunk);
        if (chunkMap == null) return 0;
        ConcurrentHashMap<String, AtomicInteger> playerMap = chunkMap.get(playerUuid);
        if (playerMap == null) return 0;
        AtomicInteger counter = playerMap.get(material);
        return counter != null ? counter.get() : 0;
    }

    /**
     * Returns (creating if absent) the {@link AtomicInteger} for a player's placement
     * counter of a specific material in a chunk.
     * Uses {@link java.util.concurrent.ConcurrentHashMap#computeIfAbsent} so concurrent
     * additions are safe.
     */
    private AtomicInteger getOrCreatePlayerCounter(ChunkKey chunk, UUID playerUuid, String material) {
        // Each level uses computeIfAbsent, so two threads placing at once share one counter
        // instead of overwriting each other's map.
        return chunkCounters
                .computeIfAbsent(chunk,      k -> new ConcurrentHashMap<>())
                .computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(material,   k -> new AtomicInteger(0));
    }
}

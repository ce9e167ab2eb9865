package com.fenrinix.chunklimiter.storage;

import com.fenrinix.chunklimiter.model.ChunkKey;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Persistence contract for chunk counts, player limit overrides and bypass flags; every per-player
 * map is keyed by player UUID, then by limit name.
 */
public interface StorageManager {
    /**
     * Must run before any other method is called.
     */
    void initialize() throws Exception;
    
    // Load ALL data for a chunk (all players' counts)
    Map<UUID, Map<String, Integer>> loadChunkData(ChunkKey chunkKey);
    
    // Save ALL data for a chunk
    void saveChunkData(ChunkKey chunkKey, Map<UUID, Map<String, Integer>> chunkData);
    
    // Player limit overrides
    void savePlayerOverride(UUID playerId, String limitName, int value);
    int getPlayerOverride(UUID playerId, String limitName);
    Map<UUID, Map<String, Integer>> loadAllOverrides();
    
    // Bypass state
    void saveBypassState(UUID playerId, boolean bypassing);
    Set<UUID> loadAllBypasses();
    
    // Cleanup
    void deletePlayerData(UUID playerId, ChunkKey chunkKey);
    /**
     * Ends use of this storage; call initialize again before further use.
     */
    void close();
}

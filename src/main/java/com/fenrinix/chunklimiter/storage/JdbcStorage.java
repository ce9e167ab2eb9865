/*
 * Persists per-chunk placement counts, per-player limit overrides and the set of bypassing players
 * in three tables, through one JDBC connection that a subclass opens. initialize must run first,
 * since it opens the connection and creates the tables that every other method uses. Reads go
 * through readCounts, which groups rows of player, limit name and amount into per-player maps.
 * Single-row writes go through update, while saveChunkData replaces a chunk's rows in one
 * transaction.
 */
package com.fenrinix.chunklimiter.storage;

import com.fenrinix.chunklimiter.model.ChunkKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The storage both backends share; each opens its own connection. Every statement is one that
 * SQLite and MySQL both accept, with values bound as parameters. Methods are synchronized on the
 * one connection, since the service calls them from its database thread and at construction.
 * A failed write is logged and skipped. A failed read of counts throws, since a caller that took it
 * for no counts would save over the stored ones.
 */
abstract class JdbcStorage implements StorageManager {

    /**
     * Receives SEVERE records for failed writes and the failed bypass read, and a WARNING for a
     * failed close.
     */
    private final Logger logger;
    /**
     * Set by initialize and set back to null by close.
     */
    private Connection connection;

    JdbcStorage(Logger logger) {
        this.logger = logger;
    }

    /**
     * Called once per initialize; each subclass supplies its own URL and credentials.
     */
    protected abstract Connection connect() throws SQLException;

    @Override
    public synchronized void initialize() throws SQLException {
        // A connection failure throws out of initialize before any table is created. IF NOT EXISTS
        // lets this run on every start without touching stored rows.
        connection = connect();
        try (Statement statement = connection.createStatement()) {
            // The key spans chunk, player and limit name, so a player has at most one amount per
            // limit in a chunk.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS chunk_counts (world VARCHAR(64) NOT NULL,"
                    + " chunk_x INT NOT NULL, chunk_z INT NOT NULL, player_uuid CHAR(36) NOT NULL,"
                    + " limit_name VARCHAR(64) NOT NULL, amount INT NOT NULL,"
                    + " PRIMARY KEY (world, chunk_x, chunk_z, player_uuid, limit_name))");
            // One amount per player and limit, which the REPLACE in savePlayerOverride overwrites.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS player_overrides (player_uuid CHAR(36) NOT NULL,"
                    + " limit_name VARCHAR(64) NOT NULL, amount INT NOT NULL, PRIMARY KEY (player_uuid, limit_name))");
            // A row's presence is the whole flag.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS bypass_players (player_uuid CHAR(36) NOT NULL PRIMARY KEY)");
        }
    }

    /**
     * An empty map means no rows; a failed query throws instead. Example: rows (A, SPAWNER, 2) and
     * (A, HOPPER, 1) become {A={SPAWNER=2, HOPPER=1}}.
     */
    @Override
    public Map<UUID, Map<String, Integer>> loadChunkData(ChunkKey chunkKey) {
        return readCounts("SELECT player_uuid, limit_name, amount FROM chunk_counts WHERE world = ? AND chunk_x = ? AND chunk_z = ?",
                chunkKey.world(), chunkKey.x(), chunkKey.z());
    }

    /** Replaces everything stored for the chunk, so players no longer in the data are dropped. */
    @Override
    public synchronized void saveChunkData(ChunkKey chunkKey, Map<UUID, Map<String, Integer>> chunkData) {
        try {
            // With auto-commit off, the delete and every insert commit together, and a failure
            // rolls back the delete as well, leaving the previous rows.
            connection.setAutoCommit(false);
            try (PreparedStatement delete = prepare("DELETE FROM chunk_counts WHERE world = ? AND chunk_x = ? AND chunk_z = ?",
                         chunkKey.world(), chunkKey.x(), chunkKey.z());
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO chunk_counts"
                         + " (world, chunk_x, chunk_z, player_uuid, limit_name, amount) VALUES (?, ?, ?, ?, ?, ?)")) {
                // Deleting first keeps the inserts clear of the primary key and drops limits no
                // longer present.
                delete.executeUpdate();
                for (Map.Entry<UUID, Map<String, Integer>> player : chunkData.entrySet()) {
                    for (Map.Entry<String, Integer> count : player.getValue().entrySet()) {
                        insert.setString(1, chunkKey.world());
                        insert.setInt(2, chunkKey.x());
                        insert.setInt(3, chunkKey.z());
                        insert.setString(4, player.getKey().toString());
                        insert.setString(5, count.getKey());
                        insert.setInt(6, count.getValue());
                        insert.addBatch();
                    }
                }
                // An empty chunkData inserts nothing, so saving an empty map clears the chunk.
                insert.executeBatch();
                connection.commit();
            } catch (SQLException e) {
                // The rethrow sends the error to the outer catch, which logs it.
                connection.rollback();
                throw e;
            } finally {
                // Runs in every case, since update and readCounts expect each statement to commit
                // on its own.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            // The caller gets no signal of a failed save, including a failed rollback.
            logger.log(Level.SEVERE, "Failed to save chunk " + chunkKey, e);
        }
    }

    /** A negative value removes the override. */
    @Override
    public void savePlayerOverride(UUID playerId, String limitName, int value) {
        // Zero is not negative, so it is stored as an override of zero.
        if (value < 0) {
            update("DELETE FROM player_overrides WHERE player_uuid = ? AND limit_name = ?", playerId.toString(), limitName);
        } else {
            // REPLACE INTO overwrites an existing row with the same player and limit.
            update("REPLACE INTO player_overrides (player_uuid, limit_name, amount) VALUES (?, ?, ?)",
                    playerId.toString(), limitName, value);
        }
    }

    /** -1 where the player has no override. */
    @Override
    public int getPlayerOverride(UUID playerId, String limitName) {
        // The override table has the same three columns, so readCounts fits, and the primary key
        // allows at most one row.
        Map<UUID, Map<String, Integer>> found = readCounts("SELECT player_uuid, limit_name, amount FROM player_overrides"
                + " WHERE player_uuid = ? AND limit_name = ?", playerId.toString(), limitName);
        // With no row the map is empty and the result is -1; a failed query throws rather than
        // returning -1.
        return found.getOrDefault(playerId, Map.of()).getOrDefault(limitName, -1);
    }

    @Override
    public Map<UUID, Map<String, Integer>> loadAllOverrides() {
        // Throws on failure, like every readCounts call.
        return readCounts("SELECT player_uuid, limit_name, amount FROM player_overrides");
    }

    /** Only bypassing players are stored. */
    @Override
    public void saveBypassState(UUID playerId, boolean bypassing) {
        // Granting twice leaves one row; revoking an absent player deletes nothing.
        update(bypassing ? "REPLACE INTO bypass_players (player_uuid) VALUES (?)" : "DELETE FROM bypass_players WHERE player_uuid = ?",
                playerId.toString());
    }

    @Override
    public synchronized Set<UUID> loadAllBypasses() {
        Set<UUID> players = new HashSet<>();
        // A failure is logged, and the players read before it are returned.
        try (PreparedStatement statement = prepare("SELECT player_uuid FROM bypass_players");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) players.add(UUID.fromString(rows.getString(1)));
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load bypass states", e);
        }
        return players;
    }

    /** Deletes the player's counts in one chunk, or in every chunk when chunkKey is null. */
    @Override
    public void deletePlayerData(UUID playerId, ChunkKey chunkKey) {
        // null selects every chunk.
        if (chunkKey == null) {
            update("DELETE FROM chunk_counts WHERE player_uuid = ?", playerId.toString());
        } else {
            update("DELETE FROM chunk_counts WHERE player_uuid = ? AND world = ? AND chunk_x = ? AND chunk_z = ?",
                    playerId.toString(), chunkKey.world(), chunkKey.x(), chunkKey.z());
        }
    }

    @Override
    public synchronized void close() {
        // Makes a second close, or a close without initialize, do nothing.
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to close the storage connection", e);
        }
        // Cleared even when close threw.
        connection = null;
    }

    /**
     * Binds parameters in order to 1-based positions; the caller closes the statement.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /**
     * The lock for the write methods that call this is taken here. Failures are logged with the
     * SQL text and not thrown.
     */
    private synchronized void update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Storage update failed: " + sql, e);
        }
    }

    /** Reads rows of (player_uuid, limit_name, amount) into per-player maps; throws if the query fails. */
    private synchronized Map<UUID, Map<String, Integer>> readCounts(String sql, Object... params) {
        // A repeated player and limit keeps the last row read. A malformed stored UUID makes
        // UUID.fromString throw outside the catch.
        Map<UUID, Map<String, Integer>> counts = new HashMap<>();
        try (PreparedStatement statement = prepare(sql, params);
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                counts.computeIfAbsent(UUID.fromString(rows.getString(1)), k -> new HashMap<>())
                        .put(rows.getString(2), rows.getInt(3));
            }
        } catch (SQLException e) {
            // Unchecked, so it passes up through callers that do not catch it.
            throw new IllegalStateException("Storage query failed: " + sql, e);
        }
        return counts;
    }
}

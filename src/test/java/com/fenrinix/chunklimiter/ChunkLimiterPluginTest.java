/*
 * Drives the plugin end to end. Each test writes or edits config.yml in a temporary folder, starts
 * a server, sends console lines such as joins, placements, breaks, chunk loads and commands, and
 * checks the text they print. start, editConfig, run and eventually are the shared helpers, and
 * stopServer stops the server a test leaves running. Work done on the plugin's database thread is
 * awaited by polling, through eventually or through sleeping loops.
 */
package com.fenrinix.chunklimiter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fenrinix.chunklimiter.model.ChunkKey;
import com.fenrinix.chunklimiter.storage.SQLiteStorage;
import com.fenrinix.chunklimiter.storage.StorageManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.StandInServer;

/**
 * Runs the plug-in on the stand-in server, as its console does, and reads what it prints.
 */
class ChunkLimiterPluginTest {

    /**
     * A fresh folder per test, so config.yml and data.db start absent.
     */
    @TempDir
    Path dir;

    /**
     * null until start; a test that restarts replaces it after stopping the first server.
     */
    private StandInServer server;

    @AfterEach
    void stopServer() {
        // Covers a test whose start failed before the field was set.
        if (server != null) server.stop();
    }

    /** Starts a server, first writing config.yml with each pair of (old text, new text) replaced. */
    private void start(String... replacements) throws Exception {
        // With no replacements the plugin writes its own default config, or an edited file already
        // on disk is reused.
        if (replacements.length > 0) editConfig(replacements);
        server = new StandInServer(dir.toFile());
        server.start(getClass().getClassLoader());
    }

    private void editConfig(String... replacements) throws IOException {
        Path config = dir.resolve("plugins/ChunkLimiter/config.yml");
        // Copying the bundled config.yml first means the edits apply to the same text the plugin
        // would write.
        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(in, config);
            }
        }
        String text = Files.readString(config);
        for (int i = 0; i < replacements.length; i += 2) {
            // Fails the test if the old text is missing, so a changed default cannot leave a test
            // running on the default. String.replace then changes every occurrence.
            assertTrue(text.contains(replacements[i]), replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(config, text);
    }

    private String run(String... lines) {
        StringBuilder printed = new StringBuilder();
        // Output of each line is joined in order.
        for (String line : lines) printed.append(server.run(line));
        return printed.toString();
    }

    /** Repeats a line until it prints the expected text, for work done on the plug-in's database thread. */
    private String eventually(String line, String expected) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds.
        for (int i = 0; i < 100; i++) {
            String printed = server.run(line);
            if (printed.contains(expected)) return printed;
            Thread.sleep(50);
        }
        // fail throws; the return only satisfies the type.
        return fail(line + " never printed " + expected);
    }

    @Test
    void startWritesTheDefaultConfigAndReloadAppliesChanges() throws Exception {
        start();
        assertTrue(Files.exists(dir.resolve("plugins/ChunkLimiter/config.yml")));
        run("join Steve chunklimiter.admin");

        // Edits made after start take effect only at the reload below.
        editConfig("SPAWNER: 2", "SPAWNER: 1", "feedback-type: ACTION_BAR", "feedback-type: CHAT");
        assertTrue(run("Steve /cl reload").contains("[chat -> Steve] ChunkLimiter configuration reloaded."));
        // With the limit at 1, the first placement shows 1/1 and goes to chat.
        assertTrue(run("place Steve SPAWNER 1 64 1").contains("[chat -> Steve] Placed 1/1 in this chunk (0 left)"));
        assertTrue(run("place Steve SPAWNER 2 64 1").contains("placing SPAWNER was cancelled"));
    }

    @Test
    void placementShowsProgressAndIsDeniedOverTheLimit() throws Exception {
        start();
        run("join Steve");
        // The default SPAWNER limit is 2, and progress goes to the action bar.
        assertTrue(run("place Steve SPAWNER 1 64 1").contains("[action bar -> Steve] Placed 1/2 in this chunk (1 left)"));
        assertTrue(run("place Steve SPAWNER 2 64 1").contains("[action bar -> Steve] Placed 2/2 in this chunk (0 left)"));
        String denied = run("place Steve SPAWNER 3 64 1");
        assertTrue(denied.contains("[chat -> Steve] You have reached the limit of 2 for this in this chunk."));
        assertTrue(denied.contains("placing SPAWNER was cancelled"));
        // STONE is not tracked, so it shows no progress.
        assertFalse(run("place Steve STONE 4 64 1").contains("Placed"));
    }

    @Test
    void limitIsTheHighestOfBaseTierAndOverride() throws Exception {
        start();
        run("join Steve chunklimiter.tier.vip", "join Alex");
        assertTrue(run("/cl setlimit Nobody SPAWNER 5").contains("Player 'Nobody' has never joined this server."));
        assertTrue(run("/cl setlimit Steve SPAWNER 3").contains("The limit of Steve is now 3."));
        // 4 is above both the override 3 and the base 2, so it comes from the vip tier.
        assertTrue(run("place Steve SPAWNER 1 64 1").contains("Placed 1/4"));

        run("/cl setlimit Alex SPAWNER 1");
        // The override 1 is below the base 2, so the base wins.
        assertTrue(run("place Alex SPAWNER 2 64 1").contains("Placed 1/2"));
        run("/cl setlimit Alex SPAWNER 6");
        // x 2 and 3 are both in chunk 0, so this is Alex's second placement there, now under the
        // override 6.
        assertTrue(run("place Alex SPAWNER 3 64 1").contains("Placed 2/6"));
    }

    @Test
    void bypassFlagAndPermissionAreNeverDenied() throws Exception {
        start();
        run("join Steve", "join Alex chunklimiter.bypass");
        assertTrue(run("/cl bypass Steve true").contains("Steve now bypasses chunk limits."));
        String bypassing = run("place Steve SPAWNER 1 64 1", "place Steve SPAWNER 2 64 1", "place Steve SPAWNER 3 64 1",
                "place Alex SPAWNER 1 64 2", "place Alex SPAWNER 2 64 2", "place Alex SPAWNER 3 64 2");
        // Bypassing players get neither a denial nor progress text.
        assertFalse(bypassing.contains("cancelled") || bypassing.contains("Placed"), bypassing);

        assertTrue(run("/cl bypass Steve false").contains("Steve no longer bypasses chunk limits."));
        // Denied at once, so the three bypassed placements were still counted.
        assertTrue(run("place Steve SPAWNER 4 64 1").contains("cancelled"));
    }

    @Test
    void perChunkTotalCountsEveryPlayersBlocks() throws Exception {
        start("mode: PER_PLAYER", "mode: PER_CHUNK_TOTAL");
        run("join Steve", "join Alex");
        run("place Steve SPAWNER 1 64 1");
        // Steve's spawner counts toward Alex's total here.
        assertTrue(run("place Alex SPAWNER 2 64 1").contains("Placed 2/2"));
        assertTrue(run("place Alex SPAWNER 3 64 1").contains("cancelled"));
    }

    @Test
    void breakLowersOnlyTheBreakersOwnCount() throws Exception {
        start();
        run("join Steve chunklimiter.admin", "join Alex", "place Steve SPAWNER 1 64 1", "place Steve SPAWNER 2 64 1");
        run("break Alex 1 64 1");
        // Alex breaking Steve's block left Steve's count at 2.
        assertTrue(run("place Steve SPAWNER 3 64 1").contains("cancelled"));
        run("break Steve 2 64 1");
        // Steve's own break lowered the count to 1.
        assertTrue(run("place Steve SPAWNER 3 64 1").contains("Placed 2/2"));

        editConfig("decrement-on-break: true", "decrement-on-break: false");
        // With decrement-on-break off the count stays at 2.
        run("Steve /cl reload", "break Steve 3 64 1");
        assertTrue(run("place Steve SPAWNER 3 64 1").contains("cancelled"));
    }

    @Test
    void entityPlacementIsLimitedOnlyWhileTracked() throws Exception {
        start();
        run("join Steve", "spawn Steve END_CRYSTAL 1 64 1", "spawn Steve END_CRYSTAL 1 64 1", "spawn Steve END_CRYSTAL 1 64 1");
        // Three earlier crystals in chunk 0, so the limit is 4.
        assertTrue(run("spawn Steve END_CRYSTAL 1 64 1").contains("Placed 4/4"));
        assertTrue(run("spawn Steve END_CRYSTAL 1 64 1").contains("placing END_CRYSTAL was cancelled"));
        // Tracked block names come first, then entity names.
        assertTrue(run("tab /cl setlimit Steve ").contains("[suggestions] HOPPER SPAWNER ARMOR_STAND END_CRYSTAL"));

        server.stop();
        // The new server reads the same data folder with tracking off.
        start("track-entities: true", "track-entities: false");
        run("join Steve");
        assertFalse(run("spawn Steve END_CRYSTAL 1 64 1").contains("cancelled"));
        // The line ends after SPAWNER, so no entity names are offered.
        assertTrue(run("tab /cl setlimit Steve ").contains("[suggestions] HOPPER SPAWNER\n"));
    }

    @Test
    void unloadedChunkKeepsItsCountsWhenLoadedAgain() throws Exception {
        start();
        // Blocks 20 and 21 shift right by 4 to chunk 1.
        run("join Steve", "place Steve SPAWNER 20 64 1", "place Steve SPAWNER 21 64 1", "unload 1 0");
        // Once unloaded, the chunk's counts are no longer in memory.
        eventually("/cl check Steve world 1 0", "No tracked blocks found in this chunk.");
        run("load 1 0");
        eventually("/cl check Steve world 1 0", "SPAWNER: 2");
        // The restored count of 2 is at the limit.
        assertTrue(run("place Steve SPAWNER 22 64 1").contains("cancelled"));

        // A load that fails, here on a database another program holds locked, is logged and leaves
        // the stored counts alone.
        List<String> logged = new CopyOnWriteArrayList<>();
        server.getPlugin().getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        run("unload 1 0");
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/ChunkLimiter/data.db"))) {
            // Holding an exclusive transaction on a second connection makes the plugin's read of
            // data.db fail.
            lock.createStatement().execute("BEGIN EXCLUSIVE");
            run("load 1 0");
            // Waits up to about ten seconds for the message.
            for (int i = 0; i < 100 && !logged.contains("Failed to load chunk world [1, 0] from storage"); i++) Thread.sleep(100);
            assertTrue(logged.contains("Failed to load chunk world [1, 0] from storage"), logged.toString());
        }
        run("place Steve SPAWNER 22 64 1", "unload 1 0", "load 1 0");
        // After the lock is released, a fresh load still reads 2, so the failed load did not
        // replace the stored counts.
        eventually("/cl check Steve world 1 0", "SPAWNER: 2");
    }

    @Test
    void resetClearsOneChunkOrEvery() throws Exception {
        start();
        // Blocks 1 and 20 are in chunks 0 and 1.
        run("join Steve", "place Steve SPAWNER 1 64 1", "place Steve SPAWNER 20 64 1");
        assertTrue(run("/cl reset Steve world 0 0").contains("Chunk counts of Steve reset. (chunk: world [0, 0])"));
        assertTrue(run("/cl check Steve world 0 0").contains("No tracked blocks found in this chunk."));
        assertTrue(run("/cl check Steve world 1 0").contains("SPAWNER: 1"));

        // Without a chunk, every chunk is reset.
        run("/cl reset Steve");
        assertTrue(run("/cl check Steve world 1 0").contains("No tracked blocks found in this chunk."));
    }

    @Test
    void checkReadsTheChunkAnOnlinePlayerStandsIn() throws Exception {
        start();
        // -17 >> 4 is -2 and -1 >> 4 is -1, so the block is in chunk [-1, -2].
        run("join Steve", "place Steve HOPPER -1 64 -17", "tp Steve -1 64 -17");
        String check = run("/cl check Steve");
        assertTrue(check.contains("Chunk: world [-1, -2]") && check.contains("HOPPER: 1"), check);

        run("quit Steve");
        // Without coordinates the player must be online.
        assertTrue(run("/cl check Steve").contains("Player 'Steve' is not online."));
        assertTrue(run("/cl check Steve world -1 -2").contains("HOPPER: 1"));
    }

    @Test
    void commandsNeedAdminAndSuggestNames() throws Exception {
        start();
        run("join Alex", "join Steve chunklimiter.admin");
        // A player without admin sees the unknown-command text and gets no suggestions.
        assertTrue(run("Alex /cl reload").contains("[chat -> Alex] Unknown or incomplete command"));
        assertTrue(run("tab Alex /cl ").contains("[suggestions] \n"));

        assertTrue(run("tab Steve /chunklimiter ").contains("[suggestions] setlimit bypass reset reload check"));
        // Suggests the names of online players.
        assertTrue(run("tab /cl bypass ").contains("[suggestions] Alex Steve"));
        assertTrue(run("tab /cl reset Steve ").contains("[suggestions] world"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void countsOverridesAndBypassSurviveARestart(String storageType) throws Exception {
        // A chunk of its own, since a MariaDB database outlives the test.
        int chunkX = new Random().nextInt(1_000_000);
        // The mysql case needs a database reachable with these settings.
        start("type: sqlite", "type: " + storageType, "password: ''", "password: chunklimiter");
        run("join Steve", "join Alex", "/cl setlimit Steve HOPPER 20", "/cl bypass Alex true");
        // chunkX * 16 is the first block column of that chunk.
        int x = chunkX * 16;
        run("place Steve SPAWNER " + x + " 64 1", "place Alex SPAWNER " + x + " 64 2");
        run("/cl reset Alex world " + chunkX + " 0");
        server.stop();

        // No replacements, so the edited config on disk, with its storage type, is kept.
        start();
        run("join Steve", "join Alex", "load " + chunkX + " 0");
        String check = eventually("/cl check Steve world " + chunkX + " 0", "SPAWNER: 1");
        // Alex's count was reset before the restart.
        assertFalse(check.contains("Alex"), check);
        // The HOPPER override of 20 survived the restart.
        assertTrue(run("place Steve HOPPER " + x + " 64 3").contains("Placed 1/20"));
        // Alex's bypass survived, so three more spawners are never cancelled.
        assertFalse(run("place Alex SPAWNER " + x + " 64 4", "place Alex SPAWNER " + x + " 64 5", "place Alex SPAWNER " + x + " 64 6")
                .contains("cancelled"));
    }

    @Test
    void periodicFlushSavesChangedChunksWithoutAStop() throws Exception {
        start("flush-interval-seconds: 30", "flush-interval-seconds: 1");
        run("join Steve", "place Steve SPAWNER 1 64 1");
        // A second SQLite connection to the same file sees what the running plugin flushed.
        StorageManager storage = new SQLiteStorage(dir.resolve("plugins/ChunkLimiter").toFile(), Logger.getLogger("test"));
        storage.initialize();
        // Polls for up to six seconds.
        for (int i = 0; i < 60 && storage.loadChunkData(new ChunkKey("world", 0, 0)).isEmpty(); i++) Thread.sleep(100);
        assertFalse(storage.loadChunkData(new ChunkKey("world", 0, 0)).isEmpty());
        storage.close();
    }

    @Test
    void storageFailureDisablesThePlugin() throws Exception {
        // Nothing is expected to listen on port 1, so initialize fails and the plugin disables
        // itself, leaving /cl unregistered.
        start("type: sqlite", "type: mysql", "port: 3306", "port: 1");
        assertFalse(server.getPlugin().isEnabled());
        assertTrue(run("/cl reload").contains("Unknown or incomplete command"));
    }
}

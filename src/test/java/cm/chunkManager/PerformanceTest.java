/*
 * Exercises the plug-in's status, garbage-collection, summary and world-statistics features and
 * its automatic maintenance and radius changes. The server is ticked by hand and figures are read
 * back out of the console text with number. Each test starts a fresh server in its own temporary
 * folder, some with config.yml lines swapped before the start.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cm.chunkManager.components.PerformanceMonitor;

class PerformanceTest {

    @TempDir
    Path folder;

    /**
     * Takes the first number printed after label and reads a comma as the decimal point, so
     * 'Average tick time: 50,3' gives 50.3; a missing label fails the test and shows the whole
     * text.
     */
    private static double number(String text, String label) {
        Matcher m = Pattern.compile(Pattern.quote(label) + " ([0-9.,-]+)").matcher(text);
        assertTrue(m.find(), label + " in " + text);
        return Double.parseDouble(m.group(1).replace(",", "."));
    }

    @Test
    void statusFiguresFollowTheServer() throws Exception {
        TestServer s = new TestServer(folder);
        // Ten ticks run at least 20 ms apart, which is why the reported average tick time is
        // expected between 20 and 200.
        for (int i = 0; i < 10; i++) {
            s.server.tick();
            Thread.sleep(20);
        }
        String before = s.run("chunkstatus");
        assertEquals(0, number(before, "Online players:"));
        assertEquals(50, number(before, "Total loaded chunks:"));
        double tickTime = number(before, "Average tick time:");
        assertTrue(tickTime >= 20 && tickTime < 200, before);
        assertTrue(number(before, "Heap memory usage:") > 0, before);

        s.run("join Steve");
        s.run("move Steve 100 64 100");
        s.tickUntil(() -> s.plugin.getLoadedChunksCount() > 50);
        String after = s.run("chunkstatus");
        assertEquals(1, number(after, "Online players:"));
        assertTrue(number(after, "Total loaded chunks:") > 50, after);
    }

    @Test
    void chunkgcReportsBeforeAfterAndFreed() throws Exception {
        TestServer s = new TestServer(folder);
        // Marks where this command's lines begin, because the report may only be complete after
        // later ticks.
        int mark = s.out.size();
        s.run("chunkgc");
        String result = s.tickUntilPrinted(mark, "Freed memory:");
        double before = number(result, "Memory before GC:");
        double after = number(result, "Memory after GC:");
        // Freed memory must equal before minus after, with 0.005 of slack.
        assertEquals(before - after, number(result, "Freed memory:"), 0.005, result);
    }

    @Test
    void chunksummaryCountsPlayersWhereTheyStandAndNamesBlacklistedWorlds() throws Exception {
        // The blacklist names WORLD_NETHER in capitals, yet the summary is expected to report
        // world_nether as blacklisted.
        TestServer s = new TestServer(folder, "world-blacklist: []", "world-blacklist: [WORLD_NETHER]");
        s.run("join Steve");
        s.run("join Alex");
        int mark = s.out.size();
        s.run("chunksummary");
        String summary = s.tickUntilPrinted(mark, "---------------------------");
        // Both joined players count as entities and share one active chunk among the 25 loaded.
        assertTrue(summary.contains("World: world\nLoaded chunks: 25\nActive chunks: 1\nTotal entities: 2\n"
                + "Total tile entities: 0\nTotal players: 2"), summary);
        assertTrue(summary.contains("World 'world_nether' is blacklisted"), summary);
    }

    @Test
    void worldStatisticsForOtherPluginsAreGatheredOnTheMainThread() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Steve");
        // Gathers the thread of each call on the watched world. The future the plug-in returns is
        // handed back by the async task and then finished by the ticks below.
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        // Asked from another thread, as by another plug-in's async task.
        CompletableFuture<PerformanceMonitor.WorldStatistics> stats = CompletableFuture.supplyAsync(() ->
                s.plugin.getWorldStatistics(TestServer.watched(Bukkit.getWorld("world"), threads))).join();
        s.tickUntil(stats::isDone);
        assertEquals("1", stats.get().toPlaceholderMap().get("total_players"));
        assertEquals(Set.of(Thread.currentThread()), threads);
    }

    @Test
    void maintenanceStartsByItselfAndStaysOffAfterAManualOff() throws Exception {
        // With the threshold lowered to 0.0, maintenance is expected to start unprompted within
        // 200 ticks.
        TestServer s = new TestServer(folder, "memory-threshold: 90.0", "memory-threshold: 0.0");
        int mark = s.out.size();
        s.ticks(200);
        assertTrue(s.plugin.isMaintenanceMode());
        assertTrue(s.since(mark).contains("[INFO] [ChunkManager] Maintenance mode enabled! Radius reduced to 2"),
                s.since(mark));

        // After a manual off, 400 more ticks at the same threshold must not turn maintenance back
        // on.
        s.run("maintenance off");
        s.ticks(400);
        assertFalse(s.plugin.isMaintenanceMode());
        assertTrue(s.plugin.isManualOverride());
    }

    @Test
    void goodPerformanceEndsAutomaticMaintenanceOnly() throws Exception {
        // Maintenance restored from the config counts as automatic.
        TestServer restored = new TestServer(folder.resolve("a"), "  enabled: false", "  enabled: true");
        // String.replace switches every '  enabled: false' line to true, and the maintenance this
        // starts with must be gone after 200 ticks.
        restored.ticks(200);
        assertFalse(restored.plugin.isMaintenanceMode());

        TestServer manual = new TestServer(folder.resolve("b"));
        manual.run("maintenance on");
        // Maintenance set by command outlasts the same 200 ticks and keeps the radius at 2.
        manual.ticks(200);
        assertTrue(manual.plugin.isMaintenanceMode());
        assertEquals(2, manual.plugin.getCurrentRadius());
    }

    @Test
    void excellentPerformanceGrowsTheRadiusUpToSix() throws Exception {
        TestServer s = new TestServer(folder);
        // From the starting radius of 4, the radius should reach 5 within 200 ticks and 6 after
        // 600 more.
        s.ticks(200);
        assertEquals(5, s.plugin.getCurrentRadius());
        s.ticks(600);
        assertEquals(6, s.plugin.getCurrentRadius());
    }
}

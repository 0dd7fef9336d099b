/*
 * Checks that low-memory mode, once it turns on after a join, lowers a player's preload radius by
 * one and that chunks load only that far.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in its own JVM with a heap smaller than the 1000 MB floor of free heap (see pom.xml).
 */
class LowMemoryTest {

    @TempDir
    Path folder;

    @Test
    void lowFreeHeapShrinksThePreloadRadiusByOne() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Steve");
        s.tickUntilPrinted(0, "low-memory mode on");
        assertTrue(s.plugin.getMemoryManager().isLowMemoryMode());

        // The player's radius is expected one below the dynamic radius, which chunkstatus still
        // reports in full.
        int radius = s.plugin.getCurrentRadius() - 1;
        assertEquals(radius, s.plugin.getPlayerRadius(s.player("Steve")));
        assertTrue(s.run("chunkstatus").contains("Dynamic radius: " + (radius + 1)));

        s.run("move Steve 400 64 400");
        World world = s.player("Steve").getWorld();
        // Block 400 lies in chunk 25 (400 >> 4), so the chunk that is radius steps east of the
        // player's must load and the next one must not.
        Chunk edge = world.getChunkAt(25 + radius, 25);
        s.tickUntil(edge::isLoaded);
        assertFalse(world.getChunkAt(25 + radius + 1, 25).isLoaded());
    }
}

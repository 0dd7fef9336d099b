/*
 * Checks how the plug-in takes over player teleports. It preloads the chunks around the target and
 * moves the player to a safe spot found on the main thread. When no safe spot is near, it keeps
 * the given spot. A second teleport within a second is refused, and teleports in blacklisted
 * worlds are left alone.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportTest {

    @TempDir
    Path folder;

    private static void assertAt(Location location, double x, double y, double z) {
        assertEquals(x, location.getX(), 1e-9, location.toString());
        assertEquals(y, location.getY(), 1e-9, location.toString());
        assertEquals(z, location.getZ(), 1e-9, location.toString());
    }

    /**
     * Runs the tp line and ticks until the plug-in has told Sam how it went.
     */
    private static String teleport(TestServer s, String line) throws InterruptedException {
        int mark = s.out.size();
        s.run(line);
        // Stops on either outcome message, so a refusal ends the wait as well as a success.
        s.tickUntil(() -> s.since(mark).contains("[Sam] Successfully teleported")
                || s.since(mark).contains("[Sam] Teleportation failed"));
        return s.since(mark);
    }

    @Test
    void teleportIsPreloadedAndLandsOnSafeGround() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Sam");
        String result = teleport(s, "tp Sam 500 70 -300");
        assertTrue(result.contains("[Sam] Preloading chunks for safe teleportation..."), result);
        assertTrue(result.contains("[Sam] Successfully teleported to safe location"), result);
        // The requested 500 70 -300 is expected to end at the block centre 500.5, -299.5 and at y
        // 64 rather than at the given height.
        assertAt(s.player("Sam").getLocation(), 500.5, 64, -299.5);

        World world = s.player("Sam").getWorld();
        // 500 >> 4 is chunk 31 and -300 >> 4 is chunk -19, because the shift rounds down, so the 5
        // by 5 chunks within 2 of that chunk must be loaded.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                assertTrue(world.getChunkAt((500 >> 4) + x, (-300 >> 4) + z).isLoaded());
            }
        }
    }

    @Test
    void theSafeSpotIsSoughtOnTheMainThread() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Sam");
        Player sam = s.player("Sam");
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        int mark = s.out.size();
        // Teleports directly to a watched world, so each world query made while seeking the safe
        // spot records its thread.
        sam.teleport(new Location(TestServer.watched(sam.getWorld(), threads), 500, 70, -300), TeleportCause.COMMAND);
        s.tickUntilPrinted(mark, "[Sam] Successfully teleported");
        assertEquals(64, sam.getLocation().getY(), 1e-9);
        assertEquals(Set.of(Thread.currentThread()), threads);
    }

    @Test
    void withNoSafeSpotNearbyTheGivenSpotIsKept() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Sam");
        // At 40 30 40 no safe spot is expected, yet the message still reports success and the
        // exact coordinates are kept, with no block centring.
        assertTrue(teleport(s, "tp Sam 40 30 40").contains("[Sam] Successfully teleported to safe location"));
        assertAt(s.player("Sam").getLocation(), 40, 30, 40);
    }

    @Test
    void aSecondTeleportWithinASecondIsRefused() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Sam");
        assertTrue(teleport(s, "tp Sam 100 64 100").contains("Successfully teleported"));
        Location first = s.player("Sam").getLocation();

        // Sent right after the first: preloading still runs, then the teleport is refused and Sam
        // stays where the first one put him.
        String second = teleport(s, "tp Sam 300 64 300");
        assertTrue(second.contains("[Sam] Preloading chunks for safe teleportation...\n"
                + "[Sam] Teleportation failed - destination unsafe"), second);
        assertAt(s.player("Sam").getLocation(), first.getX(), first.getY(), first.getZ());
    }

    @Test
    void teleportsInABlacklistedWorldAreNotIntercepted() throws Exception {
        // Blacklisting 'World' covers the world named world, so the tp passes straight through
        // with no preloading message and the exact spot.
        TestServer s = new TestServer(folder, "world-blacklist: []", "world-blacklist: [World]");
        s.run("join Sam");
        String line = s.run("tp Sam 500 70 -300");
        assertFalse(line.contains("Preloading"), line);
        assertAt(s.player("Sam").getLocation(), 500, 70, -300);
    }
}

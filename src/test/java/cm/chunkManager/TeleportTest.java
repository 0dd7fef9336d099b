package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.World;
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

    @Test
    void teleportIsPreloadedAndLandsOnSafeGround() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Sam");
        int mark = s.out.size();
        assertTrue(s.run("tp Sam 500 70 -300").contains("[Sam] Preloading chunks for safe teleportation..."));
        String result = s.tickUntilPrinted(mark, "teleported");
        assertTrue(result.contains("[Sam] Successfully teleported to safe location"), result);
        assertAt(s.player("Sam").getLocation(), 500.5, 65, -299.5);

        World world = s.player("Sam").getWorld();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                assertTrue(world.getChunkAt((500 >> 4) + x, (-300 >> 4) + z).isLoaded());
            }
        }
    }

    @Test
    void withNoSafeSpotNearbyTheGivenSpotIsKept() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Sam");
        int mark = s.out.size();
        s.run("tp Sam 40 30 40");
        s.tickUntilPrinted(mark, "[Sam] Successfully teleported to safe location");
        assertAt(s.player("Sam").getLocation(), 40, 30, 40);
    }

    @Test
    void aSecondTeleportWithinASecondIsRefused() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Sam");
        int mark = s.out.size();
        s.run("tp Sam 100 64 100");
        s.tickUntilPrinted(mark, "Successfully teleported");
        Location first = s.player("Sam").getLocation();

        mark = s.out.size();
        s.run("tp Sam 300 64 300");
        assertTrue(s.tickUntilPrinted(mark, "[Sam] Teleportation failed - destination unsafe")
                .contains("Preloading"));
        assertAt(s.player("Sam").getLocation(), first.getX(), first.getY(), first.getZ());
    }

    @Test
    void teleportsInABlacklistedWorldAreNotIntercepted() throws Exception {
        TestServer s = new TestServer(folder, "world-blacklist: []", "world-blacklist: [World]");
        s.run("join Sam");
        String line = s.run("tp Sam 500 70 -300");
        assertFalse(line.contains("Preloading"), line);
        assertAt(s.player("Sam").getLocation(), 500, 70, -300);
    }
}

package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cm.chunkManager.api.ChunkManagerAPI;

class ConfigTest {

    @TempDir
    Path folder;

    private String config(TestServer s) throws Exception {
        return Files.readString(s.configFile());
    }

    @Test
    void maintenanceCommandSwitchesAndSavesTheMode() throws Exception {
        TestServer s = new TestServer(folder);
        assertTrue(s.run("maintenance on").contains("Maintenance mode enabled! Radius reduced to 2"));
        assertTrue(config(s).contains("enabled: true"));
        assertTrue(s.run("maintenance status").contains("Status: ENABLED | Radius: 2"));

        String off = s.run("maintenance off");
        assertTrue(off.contains("Maintenance mode disabled! Radius restored to 4"), off);
        assertTrue(config(s).contains("enabled: false"));
        // A manual disable suspends automatic maintenance, as the status shows.
        assertTrue(s.run("maintenance").contains("Auto-maintenance: DISABLED"));

        assertTrue(s.run("maintenance auto").contains("Auto-maintenance enabled"));
        assertTrue(config(s).contains("auto: true"));
        assertTrue(s.run("maintenance auto").contains("Auto-maintenance disabled"));
        assertTrue(config(s).contains("auto: false"));

        assertTrue(s.run("maintenance bogus").contains("Usage: /maintenance <on|off|auto|status>"));
    }

    @Test
    void enablingTwiceOnlyShowsTheStatus() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("maintenance on");
        String again = s.run("maintenance on");
        assertTrue(again.contains("Status: ENABLED"), again);
        assertFalse(again.contains("Maintenance mode enabled!"));
    }

    @Test
    void maintenanceSavedInTheConfigIsRestoredAtStart() throws Exception {
        TestServer s = new TestServer(folder, "  enabled: false", "  enabled: true");
        assertTrue(s.plugin.isMaintenanceMode());
        assertEquals(2, s.plugin.getCurrentRadius());
    }

    @Test
    void reloadReadsTheEditedRadius() throws Exception {
        TestServer s = new TestServer(folder);
        Files.writeString(s.configFile(), config(s).replace("default-radius: 4", "default-radius: 3"));
        assertTrue(s.run("chunkreload").contains("Configuration reloaded successfully!"));
        assertTrue(s.run("chunkstatus").contains("Dynamic radius: 3"));
    }

    @Test
    void chunklangListsSwitchesAndRejectsCodes() throws Exception {
        TestServer s = new TestServer(folder);
        String list = s.run("chunklang");
        assertTrue(list.contains("Current language: English"), list);
        assertTrue(list.contains("  - sv (Svenska)"), list);

        assertTrue(s.run("chunklang ES").contains("Language changed to: Español"));
        assertTrue(config(s).contains("language: es"));
        assertTrue(s.run("chunkstatus").contains("Radio dinámico: 4"));

        assertTrue(s.run("chunklang xx").contains("Invalid language code: xx"));
        // A listed code without a generated file falls back to English.
        s.run("chunklang sv");
        assertTrue(s.run("chunkstatus").contains("Dynamic radius: 4"));
    }

    @Test
    void otherPluginsShareTheStateThroughTheApi() throws Exception {
        TestServer s = new TestServer(folder);
        ChunkManagerAPI api = (ChunkManagerAPI) Bukkit.getPluginManager().getPlugin("ChunkManager");

        api.setMaintenanceMode(true);
        assertTrue(s.run("maintenance status").contains("Status: ENABLED | Radius: 2"));
        assertEquals(2, api.getCurrentRadius());
        s.run("maintenance off");
        assertFalse(api.isMaintenanceMode());

        s.run("join Steve");
        Player steve = s.player("Steve");
        assertEquals(4, api.getPlayerRadius(steve));
        api.setPlayerRadius(steve, 7);
        assertEquals(7, api.getPlayerRadius(steve));

        assertEquals(50, api.getLoadedChunksCount());
        assertEquals("1", api.getPerformanceInfo().get("online_players"));
        assertEquals("1", api.getWorldStatistics(Bukkit.getWorld("world")).get().toPlaceholderMap()
                .get("total_players"));
    }
}

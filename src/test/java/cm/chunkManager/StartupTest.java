/*
 * Starts the plug-in on a fresh server and checks its startup messages and files, the status
 * report, and the rule that only admins may run or tab-complete its commands. A non-op player is
 * refused until the console makes him op, and the command arguments are compared as unordered sets
 * of completions.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    @TempDir
    Path folder;

    @Test
    void startsWritesItsFilesShowsStatusAndStops() throws Exception {
        TestServer s = new TestServer(folder);
        String started = String.join("\n", s.out);
        assertTrue(started.contains("✓ ChunkManager v2.0 enabled successfully"), started);
        assertTrue(started.contains("✓ Loaded 15 languages"), started);
        assertTrue(Files.isRegularFile(s.configFile()));
        // The lang folder must hold exactly ten entries after startup.
        assertEquals(10, folder.resolve("plugins/ChunkManager/lang").toFile().list().length);

        s.ticks(3);
        String status = s.run("chunkstatus");
        assertTrue(status.contains("Online players: 0"), status);
        assertTrue(status.contains("Total loaded chunks: 50"), status);
        assertTrue(status.contains("Dynamic radius: 4"), status);

        assertTrue(s.run("stop").contains("✓ ChunkManager disabled successfully"));
    }

    @Test
    void onlyAdminsUseTheCommands() throws Exception {
        TestServer s = new TestServer(folder);
        s.run("join Steve");
        assertTrue(s.run("as Steve chunkstatus")
                .contains("[Steve] You don't have permission to use this command!"));
        // chunklang checks the permission on its own path.
        assertTrue(s.run("as Steve chunklang es")
                .contains("[Steve] You don't have permission to use this command!"));
        // The refused chunklang must leave the language in config.yml at en.
        assertTrue(Files.readString(s.configFile()).contains("language: en"));

        // Once Steve is op, the same command answers him and shows radius 4.
        s.run("op Steve");
        assertTrue(s.run("as Steve chunkstatus").contains("[Steve] Dynamic radius: 4"));
    }

    @Test
    void tabCompletesTheArgumentsForAdminsOnly() throws Exception {
        TestServer s = new TestServer(folder);
        assertEquals("on, off, auto, status", s.run("tab maintenance "));

        // Compared as a set, so the order of the fifteen language codes does not matter.
        Set<String> codes = new HashSet<>(Arrays.asList(s.run("tab chunklang ").split(", ")));
        assertEquals(Set.of("en", "es", "fr", "de", "pt", "it", "ru", "ja", "ko", "zh", "ar", "tr", "pl",
                "nl", "sv"), codes);

        s.run("join Steve");
        // For the non-op player Steve the same completion must come back empty.
        assertEquals("(no completions)", s.run("tab Steve maintenance "));
    }
}

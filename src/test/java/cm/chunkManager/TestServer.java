package cm.chunkManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.bukkit.World;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * The stand-in server with this plug-in taken from the class path. The test thread is the main
 * thread and runs the ticks by hand.
 */
final class TestServer {

    final List<String> out = Collections.synchronizedList(new ArrayList<>());
    final Path folder;
    final StandInServer server;
    final ChunkManager plugin;

    /**
     * Each edit is a pair of texts: the line of the default config.yml and its replacement, written
     * to the plug-in's config.yml before the start.
     */
    TestServer(Path folder, String... configEdits) throws IOException {
        this.folder = folder;
        if (configEdits.length > 0) {
            String config;
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (int i = 0; i < configEdits.length; i += 2) {
                config = config.replace(configEdits[i], configEdits[i + 1]);
            }
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        server = new StandInServer(folder.toFile(), out::add);
        plugin = (ChunkManager) server.loadPlugin(null);
    }

    Path configFile() {
        return folder.resolve("plugins/ChunkManager/config.yml");
    }

    /**
     * Runs one console line and returns what was printed meanwhile.
     */
    String run(String line) {
        int mark = out.size();
        server.runLine(line);
        return since(mark);
    }

    String since(int mark) {
        synchronized (out) {
            return String.join("\n", out.subList(mark, out.size()));
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /**
     * Ticks until the condition holds, giving worker threads a moment between ticks. The limit lies
     * well past the first check of the memory monitor, due at tick 400.
     */
    void tickUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            server.tick();
            Thread.sleep(5);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached; output:\n" + String.join("\n", out));
        }
    }

    /**
     * Ticks until the output holds the text, and returns the output since the mark.
     */
    String tickUntilPrinted(int mark, String text) throws InterruptedException {
        tickUntil(() -> since(mark).contains(text));
        return since(mark);
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    /**
     * The world behind a proxy that adds the thread of every call to threads.
     */
    static World watched(World world, Set<Thread> threads) {
        return (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[] {World.class},
                (proxy, method, args) -> {
                    threads.add(Thread.currentThread());
                    return method.invoke(world, args);
                });
    }
}

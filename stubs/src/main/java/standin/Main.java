// Stand-in server (not a real game server): the command-line entry point.
package standin;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public final class Main {
    private Main() { }

    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bukkit-standin-1.0-server.jar <server folder> <plugin jar>...");
            System.exit(2);
        }
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File(args[0]), stdout::println);
        try {
            for (int i = 1; i < args.length; i++) server.loadPlugin(new File(args[i]));
        } catch (Throwable t) {
            t.printStackTrace();
            server.stop();
            System.exit(1);
        }
        server.print("Done. Type a command, or stop.");
        Thread reader = new Thread(() -> {
            try {
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines()
                        .forEach(server::queue);
            } finally {
                server.queue("stop"); // the end of the input stops the server
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long start = System.nanoTime();
        // When behind, ticks run back to back to catch up, since a negative sleep returns at once;
        // a Minecraft server instead skips ticks when it falls far behind.
        for (long tick = 1; !server.isStopped(); tick++) { // 20 ticks a second, at a fixed rate
            server.tick();
            TimeUnit.NANOSECONDS.sleep(start + tick * 50_000_000L - System.nanoTime());
        }
        System.exit(0);
    }
}

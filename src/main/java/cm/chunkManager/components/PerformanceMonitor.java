package cm.chunkManager.components;

import cm.chunkManager.utils.MemoryManager;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Measures tick time and memory, rates them and gathers world statistics.
 */
public class PerformanceMonitor {

    private static final int TICK_SAMPLES = 100;
    private static final double BYTES_PER_MB = 1024.0 * 1024.0;

    private final JavaPlugin plugin;
    private final DecimalFormat df = new DecimalFormat("#.##");
    /**
     * The last TICK_SAMPLES intervals between two ticks, in milliseconds. Guarded by itself.
     */
    private final Deque<Double> tickTimes = new ArrayDeque<>();
    private long lastTickNanos;
    private volatile Consumer<PerformanceStatus> performanceHandler;

    public enum PerformanceStatus {
        EXCELLENT, GOOD, POOR, CRITICAL
    }

    public static class PerformanceData {
        /** Average time between two ticks, in milliseconds. */
        public final double tickTime;
        /** Heap in use, in MB. */
        public final double memoryUsage;
        /** Heap in use, in percent of the maximum heap. */
        public final double memoryPercentage;

        public PerformanceData(double tickTime, double memoryUsage, double memoryPercentage) {
            this.tickTime = tickTime;
            this.memoryUsage = memoryUsage;
            this.memoryPercentage = memoryPercentage;
        }
    }

    public static class WorldStatistics {
        private final int activeChunks;
        private final int totalEntities;
        private final int totalTileEntities;
        private final int totalPlayers;

        public WorldStatistics(int activeChunks, int totalEntities, int totalTileEntities, int totalPlayers) {
            this.activeChunks = activeChunks;
            this.totalEntities = totalEntities;
            this.totalTileEntities = totalTileEntities;
            this.totalPlayers = totalPlayers;
        }

        public Map<String, String> toPlaceholderMap() {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("active_chunks", String.valueOf(activeChunks));
            placeholders.put("total_entities", String.valueOf(totalEntities));
            placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));
            placeholders.put("total_players", String.valueOf(totalPlayers));
            return placeholders;
        }
    }

    public PerformanceMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void setPerformanceHandler(Consumer<PerformanceStatus> handler) {
        this.performanceHandler = handler;
    }

    /**
     * Runs every tick and records the time since its previous run.
     */
    public void updateTickTime() {
        long now = System.nanoTime();
        synchronized (tickTimes) {
            if (lastTickNanos != 0) {
                tickTimes.addLast((now - lastTickNanos) / 1_000_000.0);
                if (tickTimes.size() > TICK_SAMPLES) {
                    tickTimes.removeFirst();
                }
            }
            lastTickNanos = now;
        }
    }

    /**
     * The mean of the recorded intervals in milliseconds, 0 before two ticks have run.
     */
    public double getAverageTickTime() {
        synchronized (tickTimes) {
            return tickTimes.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }
    }

    public PerformanceData getCurrentPerformance() {
        long used = MemoryManager.usedBytes();
        return new PerformanceData(getAverageTickTime(), used / BYTES_PER_MB,
                used * 100.0 / Runtime.getRuntime().maxMemory());
    }

    /**
     * Rates the current performance and hands the status to the performance handler.
     */
    public void analyzePerformance() {
        PerformanceData data = getCurrentPerformance();
        double tps = Math.min(20.0, 1000.0 / data.tickTime);
        PerformanceStatus status;
        if (tps >= 19.5 && data.memoryPercentage < 70) {
            status = PerformanceStatus.EXCELLENT;
        } else if (tps >= 18 && data.memoryPercentage < 80) {
            status = PerformanceStatus.GOOD;
        } else if (tps >= 15 && data.memoryPercentage < 90) {
            status = PerformanceStatus.POOR;
        } else {
            status = PerformanceStatus.CRITICAL;
        }

        Consumer<PerformanceStatus> handler = performanceHandler;
        if (handler != null) {
            handler.accept(status);
        }
    }

    public Map<String, String> getPerformanceInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("online_players", String.valueOf(Bukkit.getOnlinePlayers().size()));
        info.put("total_chunks", String.valueOf(getTotalLoadedChunks()));
        info.put("tick_time", df.format(getAverageTickTime()));
        return info;
    }

    public int getTotalLoadedChunks() {
        int total = 0;
        for (World world : Bukkit.getWorlds()) {
            total += world.getLoadedChunks().length;
        }
        return total;
    }

    /**
     * Runs the garbage collector off the main thread and hands the heap in use before and after,
     * and the difference, in MB to the callback on the main thread.
     */
    public void runGarbageCollection(Consumer<Map<String, Double>> callback) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            double before = usedMegabytes();
            System.gc();
            double after = usedMegabytes();

            Map<String, Double> results = new HashMap<>();
            results.put("before", before);
            results.put("after", after);
            results.put("freed", before - after);
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(results));
        });
    }

    /**
     * Heap in use in MB, rounded to hundredths so that the reported before, after and freed
     * figures add up.
     */
    private double usedMegabytes() {
        return Math.round(MemoryManager.usedBytes() * 100 / BYTES_PER_MB) / 100.0;
    }

    /**
     * Counts over the world's loaded chunks; an active chunk holds at least one entity.
     */
    public WorldStatistics gatherWorldStatistics(World world) {
        int activeChunks = 0;
        int entities = 0;
        int tileEntities = 0;
        for (Chunk chunk : world.getLoadedChunks()) {
            int chunkEntities = chunk.getEntities().length;
            if (chunkEntities > 0) {
                activeChunks++;
            }
            entities += chunkEntities;
            tileEntities += chunk.getTileEntities().length;
        }
        return new WorldStatistics(activeChunks, entities, tileEntities, world.getPlayers().size());
    }
}

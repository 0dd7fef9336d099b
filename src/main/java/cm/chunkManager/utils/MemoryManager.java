package cm.chunkManager.utils;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Watches the heap. Low-memory mode is on while the free heap (maximum minus in use) is below the
 * threshold.
 */
public class MemoryManager {

    private static final double BYTES_PER_MB = 1024.0 * 1024.0;

    private final JavaPlugin plugin;
    private final long lowMemoryThresholdMB;
    private volatile boolean lowMemoryMode;

    public static class MemoryStats {
        /** Heap in use, in MB. */
        public final double usedMB;

        public MemoryStats(double usedMB) {
            this.usedMB = usedMB;
        }
    }

    public MemoryManager(JavaPlugin plugin, long lowMemoryThresholdMB) {
        this.plugin = plugin;
        this.lowMemoryThresholdMB = lowMemoryThresholdMB;
    }

    /**
     * Heap in use, in bytes.
     */
    public static long usedBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Turns low-memory mode on or off to match the free heap, logging each change.
     */
    public void checkMemoryStatus() {
        double freeMB = (Runtime.getRuntime().maxMemory() - usedBytes()) / BYTES_PER_MB;
        boolean low = freeMB < lowMemoryThresholdMB;
        if (low != lowMemoryMode) {
            lowMemoryMode = low;
            if (low) {
                plugin.getLogger().warning("Low memory: " + Math.round(freeMB) + " MB free, low-memory mode on");
            } else {
                plugin.getLogger().info("Memory recovered: " + Math.round(freeMB) + " MB free, low-memory mode off");
            }
        }
    }

    public boolean isLowMemoryMode() {
        return lowMemoryMode;
    }

    public MemoryStats getMemoryStats() {
        return new MemoryStats(usedBytes() / BYTES_PER_MB);
    }

    /**
     * Heap in use as a fraction of the maximum heap, e.g. 0.75.
     */
    public double getMemoryUsagePercentage() {
        return (double) usedBytes() / Runtime.getRuntime().maxMemory();
    }

    public void forceGarbageCollection() {
        System.gc();
    }

    public void cleanup() {
        lowMemoryMode = false;
    }
}

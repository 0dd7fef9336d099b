package cm.chunkManager.components;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps a heat map of chunks and unloads the coldest ones. Each load or access adds 1 to a
 * chunk's heat, and the heat halves for every full 60 seconds since its last access. Thread-safe.
 */
public class SmartChunkUnloader {

    private static final double HOT_HEAT = 5.0;
    private static final double COLD_HEAT = 1.0;
    private static final long HALF_LIFE_MILLIS = 60_000L;

    private final ChunkProcessor chunkProcessor;
    private final Map<Chunk, Heat> heatMap = new ConcurrentHashMap<>();

    private static final class Heat {
        final double value;
        final long lastAccess;

        Heat(double value, long lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }

        double at(long now) {
            return value / Math.pow(2, (now - lastAccess) / HALF_LIFE_MILLIS);
        }
    }

    public SmartChunkUnloader(JavaPlugin plugin, ChunkProcessor chunkProcessor) {
        this.chunkProcessor = chunkProcessor;
    }

    public void onChunkLoad(Chunk chunk) {
        warm(chunk);
    }

    public void onChunkAccess(Chunk chunk) {
        warm(chunk);
    }

    private void warm(Chunk chunk) {
        long now = System.currentTimeMillis();
        heatMap.compute(chunk, (c, heat) -> new Heat(heat == null ? 1.0 : heat.at(now) + 1.0, now));
    }

    /**
     * A chunk with no entry has heat 0.
     */
    private double heatOf(Chunk chunk, long now) {
        Heat heat = heatMap.get(chunk);
        return heat == null ? 0.0 : heat.at(now);
    }

    /**
     * Hands at most max of the world's loaded cold chunks that hold no player to the chunk
     * processor, coldest first, forgets them and returns how many were handed on.
     */
    public int performSmartUnload(World world, int max) {
        long now = System.currentTimeMillis();
        List<Chunk> coldChunks = Arrays.stream(world.getLoadedChunks())
                .filter(chunk -> heatOf(chunk, now) < COLD_HEAT && !holdsPlayer(chunk))
                .sorted(Comparator.comparingDouble(chunk -> heatOf(chunk, now)))
                .limit(max)
                .collect(Collectors.toList());

        for (Chunk chunk : coldChunks) {
            chunkProcessor.submitUnloadTask(chunk);
            heatMap.remove(chunk);
        }
        return coldChunks.size();
    }

    private boolean holdsPlayer(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Player) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the chunks in the map that are hot (heat of 5 or more) and cold (below 1).
     */
    public Map<String, Object> getHeatMapStats() {
        long now = System.currentTimeMillis();
        int hot = 0;
        int cold = 0;
        for (Heat heat : heatMap.values()) {
            double value = heat.at(now);
            if (value >= HOT_HEAT) {
                hot++;
            } else if (value < COLD_HEAT) {
                cold++;
            }
        }
        Map<String, Object> stats = new HashMap<>();
        stats.put("hotChunks", hot);
        stats.put("coldChunks", cold);
        return stats;
    }

    public void cleanup() {
        heatMap.clear();
    }
}

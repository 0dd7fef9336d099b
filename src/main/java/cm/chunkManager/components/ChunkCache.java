package cm.chunkManager.components;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The load queue, the set of chunks kept loaded around players and a cache of unloaded chunks.
 * Thread-safe: event handlers, chunk workers and async tasks all use it.
 */
public class ChunkCache {

    private final int maxCacheSize;
    private final long expirationMillis;
    private final Queue<Chunk> loadQueue = new ConcurrentLinkedQueue<>();
    private final Set<Chunk> keepLoaded = ConcurrentHashMap.newKeySet();
    /**
     * Unloaded chunks with the time each was added, oldest first. Guarded by itself.
     */
    private final Map<Chunk, Long> cache = new LinkedHashMap<>();

    public ChunkCache(JavaPlugin plugin, int maxCacheSize, long expirationSeconds) {
        this.maxCacheSize = maxCacheSize;
        this.expirationMillis = expirationSeconds * 1000L;
    }

    public void addToQueue(Chunk chunk) {
        loadQueue.offer(chunk);
    }

    /**
     * Returns null when the queue is empty.
     */
    public Chunk pollFromQueue() {
        return loadQueue.poll();
    }

    public boolean isQueueEmpty() {
        return loadQueue.isEmpty();
    }

    public int getQueueSize() {
        return loadQueue.size();
    }

    /**
     * Returns the (2r+1)^2 chunks around the centre chunk and marks them all keep-loaded.
     */
    public Set<Chunk> getChunksAroundLocation(World world, int centerX, int centerZ, int radius) {
        Set<Chunk> chunks = new HashSet<>();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                chunks.add(world.getChunkAt(centerX + x, centerZ + z));
            }
        }
        keepLoaded.addAll(chunks);
        return chunks;
    }

    public boolean shouldKeepLoaded(Chunk chunk) {
        return keepLoaded.contains(chunk);
    }

    public void removeFromKeepLoaded(Chunk chunk) {
        keepLoaded.remove(chunk);
    }

    public int getKeepLoadedSize() {
        return keepLoaded.size();
    }

    /**
     * Adds or re-stamps the chunk. Past maxCacheSize entries the oldest are dropped.
     */
    public void addToCache(Chunk chunk) {
        synchronized (cache) {
            cache.remove(chunk);
            cache.put(chunk, System.currentTimeMillis());
            Iterator<Chunk> oldest = cache.keySet().iterator();
            while (cache.size() > maxCacheSize && oldest.hasNext()) {
                oldest.next();
                oldest.remove();
            }
        }
    }

    public boolean isCached(Chunk chunk) {
        synchronized (cache) {
            return cache.containsKey(chunk);
        }
    }

    /**
     * Drops the entries added longer ago than the expiration time.
     */
    public void cleanExpiredCache() {
        long cutoff = System.currentTimeMillis() - expirationMillis;
        synchronized (cache) {
            cache.values().removeIf(addedAt -> addedAt < cutoff);
        }
    }

    public void clearAll() {
        loadQueue.clear();
        keepLoaded.clear();
        synchronized (cache) {
            cache.clear();
        }
    }
}

/*
 * Teleports a player only after the chunks around the destination are loaded and a standable spot
 * has been found. safeTeleport records a pending request and asks ChunkProcessor for critical
 * loads of every unloaded chunk within safetyRadius. It waits up to three seconds, then
 * validateAndTeleport searches near the target for air at feet and head over solid, non-hazardous
 * ground and teleports on the server thread. Once a teleport is attempted, a one-second cooldown
 * is recorded, and fall distance can be held at zero for a short while. Both maps are concurrent
 * because pool threads and the server thread use them; a repeating task prunes stale entries.
 */
package cm.chunkManager.components;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Handles safe teleportation with chunk preloading
 */
public class TeleportationSafety {

    private final JavaPlugin plugin;
    private final ChunkProcessor chunkProcessor;
    /**
     * Keyed by player UUID, so each player has at most one entry; a new safeTeleport replaces the
     * earlier one.
     */
    private final Map<UUID, TeleportRequest> pendingTeleports;
    /**
     * Holds the millisecond time of each player's last teleport attempt.
     */
    private final Map<UUID, Long> teleportCooldowns;
    /**
     * Radius in chunks: r covers (2r+1)² chunks, for example 25 for r = 2.
     */
    private final int safetyRadius;
    /**
     * Also used by the cleanup task to expire pending requests.
     */
    private final long teleportTimeout;
    private final boolean fallDamageProtection;

    public static class TeleportRequest {
        public final Player player;
        public final Location from;
        public final Location to;
        public final PlayerTeleportEvent.TeleportCause cause;
        public final long timestamp;
        /**
         * Read from pool threads and the main thread, hence atomic.
         */
        public final AtomicBoolean cancelled;
        /**
         * Only cancelTeleport completes this future, with false.
         */
        public final CompletableFuture<Boolean> future;

        public TeleportRequest(Player player, Location from, Location to,
                               PlayerTeleportEvent.TeleportCause cause) {
            this.player = player;
            this.from = from;
            this.to = to;
            this.cause = cause;
            this.timestamp = System.currentTimeMillis();
            this.cancelled = new AtomicBoolean(false);
            this.future = new CompletableFuture<>();
        }
    }

    public TeleportationSafety(JavaPlugin plugin, ChunkProcessor processor,
                               int safetyRadius) {
        this.plugin = plugin;
        this.chunkProcessor = processor;
        this.pendingTeleports = new ConcurrentHashMap<>();
        this.teleportCooldowns = new ConcurrentHashMap<>();
        this.safetyRadius = safetyRadius;
        this.teleportTimeout = 5000L; // 5 seconds
        this.fallDamageProtection = true;

        startCleanupTask();
    }

    /**
     * Pruning a pending entry does not stop its in-flight chain; it only makes hasPendingTeleport
     * return false for that player.
     */
    private void startCleanupTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                pendingTeleports.entrySet().removeIf(entry ->
                        now - entry.getValue().timestamp > teleportTimeout);
                teleportCooldowns.entrySet().removeIf(entry ->
                        now - entry.getValue() > 60000); // 1 minute
            }
        }.runTaskTimer(plugin, 200L, 200L); // Every 10 seconds
    }

    public CompletableFuture<Boolean> safeTeleport(Player player, Location destination,
                                                   PlayerTeleportEvent.TeleportCause cause) {
        // Check cooldown
        if (isOnCooldown(player)) {
            // A rejected call leaves the pending map untouched.
            return CompletableFuture.completedFuture(false);
        }

        TeleportRequest request = new TeleportRequest(player, player.getLocation(), destination, cause);
        // The removals below use remove(key, request), so they drop only this request and not a
        // newer one for the same player.
        pendingTeleports.put(player.getUniqueId(), request);

        // Preload destination chunks
        return preloadChunksAsync(destination)
                .thenCompose(chunksLoaded -> {
                    // chunksLoaded is false when the world is null or the three-second wait ran
                    // out.
                    if (!chunksLoaded || request.cancelled.get()) {
                        pendingTeleports.remove(player.getUniqueId(), request);
                        return CompletableFuture.completedFuture(false);
                    }

                    // Validate destination safety
                    return validateAndTeleport(request);
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("Failed to teleport " + player.getName() +
                            ": " + ex.getMessage());
                    pendingTeleports.remove(player.getUniqueId(), request);
                    return false;
                });
    }

    /**
     * Only unloaded chunks get load tasks; if every chunk is already loaded, allOf over an empty
     * array completes at once and the result is true.
     */
    private CompletableFuture<Boolean> preloadChunksAsync(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return CompletableFuture.completedFuture(false);
        }

        // Calculate chunks to preload
        Set<Chunk> chunksToLoad = getChunksAround(location, safetyRadius);

        // Create async load tasks
        List<CompletableFuture<Void>> loadFutures = new ArrayList<>();
        for (Chunk chunk : chunksToLoad) {
            if (!chunk.isLoaded()) {
                loadFutures.add(chunkProcessor.submitCriticalLoadTask(chunk));
            }
        }

        // Wait for all chunks with timeout
        return CompletableFuture.allOf(loadFutures.toArray(new CompletableFuture[0]))
                .thenApply(v -> true)
                .completeOnTimeout(false, 3, TimeUnit.SECONDS);
    }

    private Set<Chunk> getChunksAround(Location location, int radius) {
        Set<Chunk> chunks = new HashSet<>();
        World world = location.getWorld();
        if (world == null) return chunks;

        // Shifting right by 4 is floor division by 16, which turns block coordinates into chunk
        // coordinates: block x -1 gives chunk -1, and 33 gives chunk 2.
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;

        // Radius 0 yields only the centre chunk; the HashSet keeps each chunk once.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                chunks.add(world.getChunkAt(centerX + x, centerZ + z));
            }
        }

        return chunks;
    }

    private CompletableFuture<Boolean> validateAndTeleport(TeleportRequest request) {
        // The first check runs on the common pool. The search for a safe spot, which reads world
        // blocks, and the teleport go through callSyncMethod, and get() blocks this pool thread
        // until the main thread has run them.
        return CompletableFuture.supplyAsync(() -> {
            // This check runs before the main-thread work is scheduled, so no sync task is queued
            // for a player who left or whose request was cancelled.
            if (!request.player.isOnline() || request.cancelled.get()) {
                return false;
            }

            // Find safe location and perform teleport on main thread
            try {
                return plugin.getServer().getScheduler().callSyncMethod(plugin, () -> {
                    // Checked again because the player may have left, or the request may have been
                    // cancelled, before the main thread ran this.
                    if (!request.player.isOnline() || request.cancelled.get()) {
                        return false;
                    }

                    Location safeLocation = ensureSafeLocation(request.to);
                    if (safeLocation == null) {
                        return false;
                    }

                    boolean success = request.player.teleport(safeLocation, request.cause);

                    if (success && fallDamageProtection) {
                        protectFromFallDamage(request.player);
                    }

                    // Clean up and set cooldown
                    pendingTeleports.remove(request.player.getUniqueId(), request);
                    // The cooldown is recorded even when teleport returns false.
                    teleportCooldowns.put(request.player.getUniqueId(), System.currentTimeMillis());

                    return success;
                }).get();
            } catch (InterruptedException | ExecutionException e) {
                // Wrapping the failure lets the exceptionally handler below log it and return
                // false.
                throw new RuntimeException(e);
            }
        }).exceptionally(ex -> {
            plugin.getLogger().warning("Failed to teleport " + request.player.getName() +
                    ": " + ex.getMessage());
            pendingTeleports.remove(request.player.getUniqueId(), request);
            return false;
        });
    }

    /**
     * A safe original location is returned unchanged; other hits are centred on the block (x +
     * 0.5, z + 0.5). For y = 64 the search covers 64 down to 54, then 65 up to 74 (both clamped to
     * world height), then the surrounding blocks.
     */
    private Location ensureSafeLocation(Location location) {
        World world = location.getWorld();
        if (world == null) return null;

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();

        // Check if y-position is safe
        if (isSafeLocation(world, x, y, z)) {
            return location;
        }

        // Search for safe location below
        for (int checkY = y; checkY >= Math.max(world.getMinHeight(), y - 10); checkY--) {
            if (isSafeLocation(world, x, checkY, z)) {
                return new Location(world, x + 0.5, checkY, z + 0.5,
                        location.getYaw(), location.getPitch());
            }
        }

        // Search for safe location above
        for (int checkY = y + 1; checkY <= Math.min(world.getMaxHeight() - 2, y + 10); checkY++) {
            if (isSafeLocation(world, x, checkY, z)) {
                return new Location(world, x + 0.5, checkY, z + 0.5,
                        location.getYaw(), location.getPitch());
            }
        }

        // Try nearby blocks
        return findNearestSafeLocation(location);
    }

    private boolean isSafeLocation(World world, int x, int y, int z) {
        if (y < world.getMinHeight() || y >= world.getMaxHeight() - 1) {
            return false;
        }

        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block ground = world.getBlockAt(x, y - 1, z);

        // Check if location is safe
        return feet.getType().isAir() &&
                head.getType().isAir() &&
                ground.getType().isSolid() &&
                !isDangerousBlock(ground.getType());
    }

    /**
     * Matching "CAMPFIRE" by name catches every material whose name contains it.
     */
    private boolean isDangerousBlock(Material material) {
        return material == Material.LAVA ||
                material == Material.FIRE ||
                material == Material.CACTUS ||
                material == Material.MAGMA_BLOCK ||
                material.name().contains("CAMPFIRE");
    }

    /**
     * Searches rings r = 1 to 5, covering x and z from -r to r and y from -2 to 2 around the
     * origin, and returns the first hit in loop order, not strictly the closest one; if none is
     * found it returns the origin, so ensureSafeLocation returns null only for a null world.
     */
    private Location findNearestSafeLocation(Location origin) {
        World world = origin.getWorld();
        if (world == null) return null;

        int radius = 5;
        for (int r = 1; r <= radius; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    for (int y = -2; y <= 2; y++) {
                        int checkX = origin.getBlockX() + x;
                        int checkY = origin.getBlockY() + y;
                        int checkZ = origin.getBlockZ() + z;

                        if (isSafeLocation(world, checkX, checkY, checkZ)) {
                            return new Location(world, checkX + 0.5, checkY, checkZ + 0.5,
                                    origin.getYaw(), origin.getPitch());
                        }
                    }
                }
            }
        }

        return origin; // Fallback to original
    }

    /**
     * The timer starts one tick later and resets fall distance every tick until the player lands
     * or goes offline, or the counter passes 20.
     */
    private void protectFromFallDamage(Player player) {
        player.setFallDistance(0f);

        // Schedule fall damage removal
        new BukkitRunnable() {
            int count = 0;

            @Override
            public void run() {
                // count advances only while the player is online and airborne; the checks for
                // counts 0 to 20 pass, so up to 21 ticks reset fall distance, and the 22nd run
                // cancels.
                if (!player.isOnline() || player.isOnGround() || count++ > 20) {
                    cancel();
                    return;
                }
                player.setFallDistance(0f);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Sets the flag that the later stages of safeTeleport check; a stage that has already passed
     * its check still finishes.
     */
    public void cancelTeleport(Player player) {
        TeleportRequest request = pendingTeleports.get(player.getUniqueId());
        if (request != null) {
            request.cancelled.set(true);
            request.future.complete(false);
            pendingTeleports.remove(player.getUniqueId());
        }
    }

    public boolean hasPendingTeleport(Player player) {
        return pendingTeleports.containsKey(player.getUniqueId());
    }

    /**
     * The one-second window is measured from the last teleport attempt, successful or not.
     */
    private boolean isOnCooldown(Player player) {
        Long lastTeleport = teleportCooldowns.get(player.getUniqueId());
        return lastTeleport != null &&
                System.currentTimeMillis() - lastTeleport < 1000L; // 1 second cooldown
    }

    /**
     * Empties both maps; the repeating cleanup task keeps running.
     */
    public void cleanup() {
        pendingTeleports.clear();
        teleportCooldowns.clear();
    }
}

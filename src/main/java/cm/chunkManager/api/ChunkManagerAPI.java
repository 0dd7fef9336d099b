package cm.chunkManager.api;

import cm.chunkManager.components.PerformanceMonitor;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * What other plug-ins may call. They reach it by casting the plug-in that the plug-in manager
 * returns for the name "ChunkManager".
 */
public interface ChunkManagerAPI {

    boolean isWorldBlacklisted(World world);

    int getCurrentRadius();

    boolean isMaintenanceMode();

    void setMaintenanceMode(boolean enabled);

    void setPlayerRadius(Player player, int radius);

    int getPlayerRadius(Player player);

    CompletableFuture<PerformanceMonitor.WorldStatistics> getWorldStatistics(World world);

    Map<String, String> getPerformanceInfo();

    void forceChunkOptimization();

    void forceGarbageCollection();

    void reloadConfiguration();

    int getLoadedChunksCount();

    int getQueuedChunksCount();

    double getAverageTickTime();

    double getMemoryUsagePercentage();
}

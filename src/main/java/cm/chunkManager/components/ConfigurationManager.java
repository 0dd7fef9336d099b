package cm.chunkManager.components;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads config.yml through the plugin's own configuration. The dynamic radius is runtime state: it
 * starts at chunk-loading.default-radius and reload() sets it back there.
 */
public class ConfigurationManager {

    private final JavaPlugin plugin;
    private volatile int dynamicRadius;

    public ConfigurationManager(JavaPlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        this.dynamicRadius = getDefaultRadius();
    }

    /**
     * Reads config.yml from disk again and returns the dynamic radius to the default radius.
     */
    public void reload() {
        plugin.reloadConfig();
        dynamicRadius = getDefaultRadius();
    }

    private FileConfiguration config() {
        // Asked for each time, because reloadConfig replaces the configuration object.
        return plugin.getConfig();
    }

    public int getDefaultRadius() {
        return config().getInt("chunk-loading.default-radius");
    }

    public int getMaxChunksToLoad() {
        return config().getInt("chunk-loading.max-chunks-per-tick");
    }

    public boolean isDynamicRadiusEnabled() {
        return config().getBoolean("chunk-loading.dynamic-radius");
    }

    public int getDynamicRadius() {
        return dynamicRadius;
    }

    public void setDynamicRadius(int radius) {
        this.dynamicRadius = radius;
    }

    public int getMaxCacheSize() {
        return config().getInt("cache.max-size");
    }

    /**
     * In seconds.
     */
    public long getCacheExpirationTime() {
        return config().getInt("cache.expiration-seconds");
    }

    public boolean isMaintenanceModeEnabled() {
        return config().getBoolean("maintenance-mode.enabled");
    }

    public int getMaintenanceModeRadius() {
        return config().getInt("maintenance-mode.radius");
    }

    /**
     * In milliseconds, compared with the average time between two ticks.
     */
    public double getMaintenanceModeTickTimeThreshold() {
        return config().getDouble("maintenance-mode.tick-time-threshold");
    }

    /**
     * In percent of the maximum heap.
     */
    public double getMaintenanceModeMemoryThreshold() {
        return config().getDouble("maintenance-mode.memory-threshold");
    }

    public boolean shouldBroadcastMaintenanceChanges() {
        return config().getBoolean("maintenance-mode.broadcast-changes");
    }

    public List<String> getWorldBlacklist() {
        return config().getStringList("world-blacklist");
    }

    public void saveMaintenanceMode(boolean enabled) {
        config().set("maintenance-mode.enabled", enabled);
        plugin.saveConfig();
    }

    public void saveAutoMaintenance(boolean enabled) {
        config().set("maintenance-mode.auto", enabled);
        plugin.saveConfig();
    }
}

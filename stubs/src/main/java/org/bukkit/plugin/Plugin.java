// Stand-in for the Bukkit API (not the real library).
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Bukkit's Plugin also declares saveConfig, reloadConfig, onLoad and more.
 */
public interface Plugin extends TabExecutor {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    boolean isEnabled();
    String getName();
    Server getServer();
    FileConfiguration getConfig();
    void onEnable();
    void onDisable();
}

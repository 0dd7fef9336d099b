// Stand-in for the Bukkit API (not the real library).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    List<World> getWorlds();

    World getWorld(String name);
    ConsoleCommandSender getConsoleSender();

    /** To every player and the console; returns the number of players reached. */
    int broadcastMessage(String message);

    /** Whether the calling thread is the server's main thread. */
    boolean isPrimaryThread();
}

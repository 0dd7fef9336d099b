// Stand-in for the Bukkit API (not the real library).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** To the handlers of exactly this event class, LOWEST to MONITOR. */
    void callEvent(Event event);

    Plugin getPlugin(String name);
    Plugin[] getPlugins();
}

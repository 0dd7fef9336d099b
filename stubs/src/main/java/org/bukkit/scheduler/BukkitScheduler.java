// Stand-in for the Bukkit API (not the real library).
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import org.bukkit.plugin.Plugin;

/** Delays and periods are in ticks; a delay below 1 means the next tick. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** The main thread runs the callable on its next tick and completes the future. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
    void cancelTasks(Plugin plugin);
}

// Stand-in for the Bukkit API (not the real library).
package org.bukkit.scheduler;

import java.util.function.Supplier;
import org.bukkit.plugin.Plugin;

/** A task that can schedule and cancel itself, also from inside run(). */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Bukkit's BukkitRunnable also offers runTaskLater, runTaskTimerAsynchronously and getTaskId,
     * which this stub lacks.
     */
    public synchronized BukkitTask runTask(Plugin plugin) {
        return schedule(() -> plugin.getServer().getScheduler().runTask(plugin, this));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return schedule(() -> plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) {
        return schedule(() -> plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this));
    }

    public synchronized void cancel() { scheduled().cancel(); }
    public synchronized boolean isCancelled() { return scheduled().isCancelled(); }

    private BukkitTask schedule(Supplier<BukkitTask> how) {
        if (task != null) throw new IllegalStateException("Already scheduled as task " + task.getTaskId());
        return task = how.get();
    }

    private BukkitTask scheduled() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        return task;
    }
}

package cm.chunkManager.components;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Named scheduler tasks. Starting a name again cancels and replaces its older task.
 */
public class TaskManager {

    private final JavaPlugin plugin;
    private final Map<String, BukkitTask> tasks = new ConcurrentHashMap<>();

    public TaskManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Repeats the task on the main thread. Delay and period are in ticks.
     */
    public void startTask(String name, Runnable task, long delayTicks, long periodTicks) {
        replace(name, plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    /**
     * Repeats the task off the main thread. Delay and period are in ticks.
     */
    public void startAsyncTask(String name, Runnable task, long delayTicks, long periodTicks) {
        replace(name, plugin.getServer().getScheduler()
                .runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks));
    }

    /**
     * Runs the task once, off the main thread.
     */
    public void runAsyncTask(String name, Runnable task) {
        replace(name, plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task));
    }

    private void replace(String name, BukkitTask task) {
        BukkitTask previous = tasks.put(name, task);
        if (previous != null) {
            previous.cancel();
        }
    }

    public void cancelAllTasks() {
        tasks.values().forEach(BukkitTask::cancel);
        tasks.clear();
    }
}

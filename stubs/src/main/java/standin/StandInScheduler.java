// Stand-in server (not a real game server): the task scheduler.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private enum Kind { SYNC, ASYNC, CALL }

    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "StandIn async task");
        thread.setDaemon(true); // never keeps the JVM alive
        return thread;
    });
    private volatile long currentTick;

    StandInScheduler(StandInServer server) { this.server = server; }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final Kind kind;
        final long period;
        volatile long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, Kind kind, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.kind = kind;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                server.print("Task #" + id + " of " + owner.getName() + " failed: " + t);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return kind != Kind.ASYNC; }
        @Override public boolean isCancelled() { return cancelled; }

        @Override public void cancel() {
            cancelled = true;
            tasks.remove(id);
            if (body instanceof Future<?> future) future.cancel(false);
        }
    }

    private Task add(Plugin plugin, Runnable body, Kind kind, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here instead of IllegalStateException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " is disabled and cannot schedule tasks");
        }
        Task task = new Task(plugin, body, kind, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    /** Due sync tasks by id, then due async tasks released, then sync calls. */
    void tick() {
        long now = ++currentTick;
        List<Task> due = tasks.values().stream().filter(t -> t.due <= now).toList();
        for (Kind kind : Kind.values()) {
            for (Task task : due) {
                if (task.kind != kind || task.cancelled) continue;
                if (kind == Kind.ASYNC) {
                    pool.execute(task::run);
                } else {
                    task.run();
                }
                // A period of 0 or below runs the task once, whereas a Bukkit server turns a
                // period of 0 into 1, so that task repeats every tick.
                if (task.period > 0) {
                    task.due = now + task.period;
                } else {
                    tasks.remove(task.id);
                }
            }
        }
    }

    void shutdown() { pool.shutdown(); }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, Kind.SYNC, 0, 0); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, Kind.ASYNC, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, Kind.SYNC, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, Kind.ASYNC, delay, period);
    }

    @Override public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        add(plugin, future, Kind.CALL, 0, 0);
        return future;
    }

    @Override public void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }
}

/*
 * Runs chunk operations on background threads, in priority order. A caller's chunk and consumer
 * are wrapped in a task and placed on a priority queue. Long-running worker loops, each submitted
 * to a thread pool, poll that queue, run each task and complete its future. A monitor runs every
 * five seconds, reads the queue length and the busy-worker count, and raises or lowers the pool's
 * core size, submitting extra worker loops when it grows. The load and unload helpers only check
 * chunk state on the worker and hand the actual load or unload to the server scheduler, so their
 * futures complete once that work is scheduled, not when it finishes.
 */
package cm.chunkManager.components;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Async chunk processor with thread pool and priority queue
 */
public class ChunkProcessor {

    private final JavaPlugin plugin;
    private final Logger logger;
    private final ExecutorService executorService;
    private final ScheduledExecutorService scheduledExecutor;
    /**
     * Holds the chunk tasks, ordered by ChunkTask.compareTo; the pool's own work queue holds only
     * the worker loops.
     */
    private final BlockingQueue<ChunkTask> taskQueue;
    /**
     * Counts workers currently inside execute, not pool threads; each worker raises it before a
     * task and lowers it in a finally block.
     */
    private final AtomicInteger activeThreads;
    private final int maxThreads;
    private final int coreThreads;

    // Task priorities
    public enum TaskPriority {
        CRITICAL(0),    // Processed first
        HIGH(1),        // Process soon
        NORMAL(2),      // Normal queue
        LOW(3);         // Background tasks

        /**
         * Used only by compareTo: the lower value is dequeued first.
         */
        private final int value;

        TaskPriority(int value) {
            this.value = value;
        }
    }

    // Chunk task wrapper
    public static class ChunkTask implements Comparable<ChunkTask> {
        private final Chunk chunk;
        private final Consumer<Chunk> operation;
        private final TaskPriority priority;
        /**
         * Breaks ties between equal priorities so they run in creation order; it has millisecond
         * resolution, so tasks created in the same millisecond have no defined order between them.
         */
        private final long timestamp;
        private final CompletableFuture<Void> future;

        public ChunkTask(Chunk chunk, Consumer<Chunk> operation, TaskPriority priority) {
            this.chunk = chunk;
            this.operation = operation;
            this.priority = priority;
            this.timestamp = System.currentTimeMillis();
            this.future = new CompletableFuture<>();
        }

        @Override
        public int compareTo(ChunkTask other) {
            // Example: a HIGH (1) task against a NORMAL (2) task compares to -1, so HIGH goes
            // first whatever the timestamps.
            int priorityCompare = Integer.compare(this.priority.value, other.priority.value);
            if (priorityCompare != 0) return priorityCompare;
            return Long.compare(this.timestamp, other.timestamp);
        }

        /**
         * An exception from the operation completes the future exceptionally instead of
         * propagating, so the worker loop keeps running; Errors are not caught here.
         */
        public void execute() {
            try {
                operation.accept(chunk);
                future.complete(null);
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        }

        public CompletableFuture<Void> getFuture() {
            return future;
        }
    }

    /**
     * Threads start inside the constructor, and coreThreads worker loops begin polling at once;
     * ThreadPoolExecutor throws IllegalArgumentException if coreThreads is negative or greater
     * than maxThreads, or if maxThreads is not positive.
     */
    public ChunkProcessor(JavaPlugin plugin, int coreThreads, int maxThreads) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.coreThreads = coreThreads;
        this.maxThreads = maxThreads;
        this.activeThreads = new AtomicInteger(0);
        this.taskQueue = new PriorityBlockingQueue<>();

        // Create thread factory with naming
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ChunkProcessor-" + threadNumber.getAndIncrement());
                // Daemon threads do not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
        };

        // Create dynamic thread pool
        this.executorService = new ThreadPoolExecutor(
                coreThreads,
                maxThreads,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        // Shares the same factory, so scheduler threads are also named ChunkProcessor-N and draw
        // from the same counter.
        this.scheduledExecutor = Executors.newScheduledThreadPool(2, threadFactory);

        // Start queue processors
        startWorkers();
    }

    /**
     * Each processTaskQueue loop occupies one pool thread for its lifetime, so the number of loops
     * submitted matches the core size.
     */
    private void startWorkers() {
        for (int i = 0; i < coreThreads; i++) {
            executorService.submit(this::processTaskQueue);
        }

        // Schedule queue monitor
        scheduledExecutor.scheduleAtFixedRate(this::adjustThreadPool,
                0, 5, TimeUnit.SECONDS);
    }

    /**
     * The one-second poll timeout makes the loop re-check the interrupt flag at least once a
     * second even while the queue is empty.
     */
    private void processTaskQueue() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                ChunkTask task = taskQueue.poll(1, TimeUnit.SECONDS);
                if (task != null) {
                    activeThreads.incrementAndGet();
                    try {
                        task.execute();
                    } finally {
                        activeThreads.decrementAndGet();
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that poll cleared, then leaves the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Failures inside operations are already captured by execute, so only other errors
                // reach this handler; it logs them and keeps polling.
                logger.severe("Error processing chunk task: " + e.getMessage());
            }
        }
    }

    /**
     * The queue size and active count are read without a lock, so the decision works from a
     * snapshot that may already be stale.
     */
    private void adjustThreadPool() {
        int queueSize = taskQueue.size();
        int active = activeThreads.get();

        // The cast holds because the constructor always builds a ThreadPoolExecutor.
        ThreadPoolExecutor tpe = (ThreadPoolExecutor) executorService;
        int currentPoolSize = tpe.getPoolSize();

        // Above 50 queued tasks, up to two extra workers are submitted, never past maxThreads. For
        // example, with a pool of 4 and a maximum of 5, only one is added. The core size is raised
        // first, so each submitted worker gets a thread of its own instead of waiting in the pool's
        // queue behind the running loops.
        if (queueSize > 50 && currentPoolSize < maxThreads) {
            // Scale up
            tpe.setCorePoolSize(Math.min(currentPoolSize + 2, maxThreads));
            for (int i = currentPoolSize; i < Math.min(currentPoolSize + 2, maxThreads); i++) {
                executorService.submit(this::processTaskQueue);
            }
        } else if (queueSize < 10 && active < 2 && currentPoolSize > coreThreads) {
            // Scale down
            tpe.setCorePoolSize(Math.max(coreThreads, currentPoolSize - 1));
        }
    }

    /**
     * The priority queue is unbounded, so offer always accepts; the returned future completes when
     * a worker runs the task.
     */
    public CompletableFuture<Void> submitTask(Chunk chunk, Consumer<Chunk> operation,
                                              TaskPriority priority) {
        ChunkTask task = new ChunkTask(chunk, operation, priority);
        taskQueue.offer(task);
        return task.getFuture();
    }

    /**
     * Uses load(true), which lets the chunk be generated if it does not exist.
     */
    public CompletableFuture<Void> submitLoadTask(Chunk chunk) {
        return submitTask(chunk, c -> {
            if (!c.isLoaded()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    c.load(true);
                });
            }
        }, TaskPriority.NORMAL);
    }

    /**
     * LOW priority puts unloads behind any queued loads.
     */
    public CompletableFuture<Void> submitUnloadTask(Chunk chunk) {
        return submitTask(chunk, c -> {
            if (c.isLoaded()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    c.unload();
                });
            }
        }, TaskPriority.LOW);
    }

    public CompletableFuture<Void> submitCriticalLoadTask(Chunk chunk) {
        return submitTask(chunk, c -> {
            if (!c.isLoaded()) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    c.load(false); // Don't generate
                });
            }
        }, TaskPriority.CRITICAL);
    }

    /**
     * With an empty collection the array has length zero and allOf completes at once.
     */
    public CompletableFuture<Void> submitBatch(Collection<Chunk> chunks, Consumer<Chunk> operation,
                                               TaskPriority priority) {
        CompletableFuture<?>[] futures = new CompletableFuture<?>[chunks.size()];
        int i = 0;
        for (Chunk chunk : chunks) {
            futures[i++] = submitTask(chunk, operation, priority);
        }

        // Completes when every task has run, exceptionally when one of them failed.
        return CompletableFuture.allOf(futures);
    }

    public int getQueueSize() {
        return taskQueue.size();
    }

    public int getActiveThreads() {
        return activeThreads.get();
    }

    /**
     * Worker loops end only on interrupt, so termination comes through shutdownNow, which runs
     * after the 10-second wait or when the calling thread is interrupted.
     */
    public void shutdown() {
        scheduledExecutor.shutdown();
        executorService.shutdown();

        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
    }
}

/*
 * Runs suppliers on the ForkJoinPool common pool through a singleton and caps how many tasks are
 * running or awaiting their callbacks at maxInflightTasks. Each submit first reserves a slot with
 * a compare-and-set loop. If the cap is reached, the task is counted as dropped and never runs.
 * The slot is released when the task chain finishes, whether it succeeded or failed. Counters for
 * submitted, completed and dropped tasks are kept for logStats.
 */
package com.lanrelin.optimization.async;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages asynchronous task execution on a shared worker pool
 */
public class AsyncTaskManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.async");
    private static final AsyncTaskManager INSTANCE = new AsyncTaskManager();

    private final Executor workerPool;
    /**
     * Atomic because callers, worker threads and the main-thread executor all update these
     * counters concurrently.
     */
    private final AtomicLong submittedTasks = new AtomicLong(0);
    private final AtomicLong completedTasks = new AtomicLong(0);
    private final AtomicLong inflightTasks = new AtomicLong(0);
    private final AtomicLong droppedTasks = new AtomicLong(0);
    /**
     * Volatile so a value stored by the setter is seen by tryAcquireSlot on other threads; the
     * default is 512 and the setter's floor is 64.
     */
    private volatile int maxInflightTasks = 512;
    private volatile int batchChunkSize = 128;

    private AsyncTaskManager() {
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        this.workerPool = ForkJoinPool.commonPool();
        LOGGER.info("AsyncTaskManager initialized with {} worker threads", cores);
    }

    public static AsyncTaskManager getInstance() {
        return INSTANCE;
    }

    /**
     * Submit task for async execution
     * @param task Supplier task to execute
     * @param callback Callback to execute on completion (on worker thread)
     */
    public <T> void submitAsync(Supplier<T> task, Consumer<T> callback) {
        // A dropped task is neither queued nor retried, and its callback never runs.
        if (!tryAcquireSlot()) {
            droppedTasks.incrementAndGet();
            return;
        }

        submittedTasks.incrementAndGet();
        CompletableFuture.supplyAsync(task, workerPool)
                .whenComplete((result, throwable) -> {
                    // The slot is released before the callback runs, so a slow callback doesn't
                    // hold it; completedTasks counts only tasks that didn't throw.
                    inflightTasks.decrementAndGet();
                    if (throwable != null) {
                        LOGGER.error("Async task failed", throwable);
                    } else {
                        completedTasks.incrementAndGet();
                        // The future isn't kept, so catching here makes sure a callback exception
                        // is logged rather than lost.
                        try {
                            callback.accept(result);
                        } catch (Exception e) {
                            LOGGER.error("Async callback failed", e);
                        }
                    }
                });
    }

    /**
     * Submit task and sync result back to main thread
     */
    public <T> void submitAsyncWithMainThreadSync(Supplier<T> task,
                                                   Consumer<T> mainThreadCallback,
                                                   Executor mainThreadExecutor) {
        if (!tryAcquireSlot()) {
            droppedTasks.incrementAndGet();
            return;
        }

        submittedTasks.incrementAndGet();
        CompletableFuture.supplyAsync(task, workerPool)
                .thenAcceptAsync(result -> {
                    completedTasks.incrementAndGet();
                    try {
                        mainThreadCallback.accept(result);
                    } catch (Exception e) {
                        LOGGER.error("Async main-thread callback failed", e);
                    }
                }, mainThreadExecutor)
                .whenComplete((ignored, throwable) -> {
                    // Here the slot is held until the main-thread callback has run, so a backed-up
                    // main executor keeps slots taken and leads to drops.
                    inflightTasks.decrementAndGet();
                    if (throwable != null) {
                        LOGGER.error("Async task with main thread sync failed", throwable);
                    }
                });
    }

    private boolean tryAcquireSlot() {
        // Reads the count, gives up at the cap, otherwise tries to store current + 1 and retries
        // if another thread changed it first; with cap 512 and two racers at 511, one reaches 512
        // and the other rereads 512 and returns false.
        while (true) {
            long current = inflightTasks.get();
            if (current >= this.maxInflightTasks) {
                return false;
            }
            if (inflightTasks.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }

    public void setMaxInflightTasks(int value) {
        // The floor is 64, so setMaxInflightTasks(10) stores 64; lowering the cap below the
        // current inflight count makes new tasks drop until enough finish.
        this.maxInflightTasks = Math.max(64, value);
    }

    public void setBatchChunkSize(int value) {
        // The floor is 16; the value is only stored and reported here.
        this.batchChunkSize = Math.max(16, value);
    }

    public int getBatchChunkSize() {
        return batchChunkSize;
    }

    public long getInflightTasks() {
        return inflightTasks.get();
    }

    public int getMaxInflightTasks() {
        return maxInflightTasks;
    }

    public long getSubmittedTasks() {
        return submittedTasks.get();
    }

    public long getCompletedTasks() {
        return completedTasks.get();
    }

    public long getDroppedTasks() {
        return droppedTasks.get();
    }

    /**
     * Log task statistics
     */
    public void logStats() {
        LOGGER.info("Async Task Manager | Submitted: {} | Completed: {} | Dropped: {} | Inflight: {} | MaxInflight: {} | BatchChunk: {}",
            submittedTasks.get(),
            completedTasks.get(),
            droppedTasks.get(),
            inflightTasks.get(),
            maxInflightTasks,
            batchChunkSize);
    }
}

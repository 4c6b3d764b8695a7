/*
 * Coordinates three singleton components (a memory deduplicator, an async task manager and an
 * event bus) by subscribing handlers to the bus when the optimizer is constructed. Block-update
 * events feed objects into the deduplicator, and chunk-unload events plus periodic world-tick
 * maintenance trim its cache when it nears its maximum size. Each world-tick end advances a
 * private tick counter that schedules maintenance, stats logging and adaptive tuning. Adaptive
 * tuning turns the growth of the bus's and task manager's drop counters into a smoothed load
 * score. It then steps sample intervals and budgets in the shared static AleskoniuConfig.ADVANCED
 * and calls applyRuntimeSettings to push them.
 */
package com.lanrelin.optimization;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.optimization.async.AsyncTaskManager;
import com.lanrelin.optimization.memory.MemoryDeduplicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AleskoniuOptimizer - Core optimization coordinator
 * 
 * Wires the optimization components to the event bus and adapts runtime
 * tuning to the observed load.
 */
public class AleskoniuOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.optimizer");

    private final MemoryDeduplicator deduplicator;
    private final AsyncTaskManager asyncTaskManager;
    private final OptimizationEventBus eventBus;
    /**
     * Incremented once per WORLD_TICK_END event; it is the only clock for every interval, cooldown
     * and burst window in this class.
     */
    private long worldTickCounter = 0;
    /**
     * Drop counters as read by the last adaptTuningByLoad call; deltas are taken against them, and
     * the emergency check reads them without updating them.
     */
    private long lastBudgetDrops = 0;
    private long lastAsyncDropped = 0;
    /**
     * Exponential moving average of the load score, starting at 0, so several high-load cycles are
     * needed before it crosses 1.0.
     */
    private double smoothedLoad = 0.0;
    /**
     * Consecutive tuning cycles above 1.0 or at or below 0.35 respectively; a value between the
     * two resets both.
     */
    private int highLoadStreak = 0;
    private int lowLoadStreak = 0;
    private long lastAdaptiveApplyTick = 0;
    /**
     * Tuning cycles in a row that changed no setting; the fourth triggers an apply even without
     * changes.
     */
    private int noChangeCycles = 0;
    /**
     * Chunk unloads since the last trim check; it also decays by 2 every 64 ticks.
     */
    private int chunkUnloadBurstCount = 0;
    private long lastChunkUnloadTrimTick = 0;
    private long lastEmergencyAdaptiveTick = 0;

    public AleskoniuOptimizer() {
        LOGGER.info("Initializing Lanrelin Optimizer Core...");

        // Initialize core components
        this.deduplicator = MemoryDeduplicator.getInstance();
        this.asyncTaskManager = AsyncTaskManager.getInstance();
        this.eventBus = OptimizationEventBus.getInstance();
        // Registration runs after the three component fields are assigned, because the handlers
        // read those fields; registering first could let a handler see a null field.
        registerOptimizationListeners();

        LOGGER.info("✓ MemoryDeduplicator ready");
        LOGGER.info("✓ AsyncTaskManager ready");
        LOGGER.info("✓ OptimizationEventBus ready");
    }

    /**
     * Registers built-in optimization listeners on the event bus.
     */
    private void registerOptimizationListeners() {
        // The event's raw data is passed to the deduplicator and the return value is discarded, so
        // this only fills or hits the cache.
        eventBus.subscribe(OptimizationEventBus.EventType.BLOCK_UPDATE_START, event -> {
            if (AleskoniuConfig.MEMORY_DEDUPLICATION.enabled) {
                Object pos = event.getRawData();
                if (pos != null) {
                    deduplicator.deduplicate(pos);
                }
            }
        });

        eventBus.subscribe(OptimizationEventBus.EventType.CHUNK_UNLOAD, event -> {
            if (AleskoniuConfig.MEMORY_DEDUPLICATION.enabled) {
                chunkUnloadBurstCount++;
                // A trim check runs on the 24th unload since the last check, or on any unload at
                // least 40 ticks after it.
                boolean burstReached = chunkUnloadBurstCount >= 24;
                boolean cooldownElapsed = worldTickCounter - lastChunkUnloadTrimTick >= 40;
                if (burstReached || cooldownElapsed) {
                    int cacheSize = deduplicator.getCacheSize();
                    int maxSize = deduplicator.getMaxCacheSize();
                    // The int cast truncates the bound: with maxSize 1000 the limit is 950, so a
                    // cache of 951 takes the 0.55 trim, and 801 to 950 takes the 0.72 trim.
                    if (cacheSize > (int) (maxSize * 0.95f)) {
                        deduplicator.softTrimByFraction(0.55f);
                    } else if (cacheSize > (int) (maxSize * 0.80f)) {
                        deduplicator.softTrimByFraction(0.72f);
                    }
                    // Counter and timestamp reset even when neither trim ran, so the next check
                    // again waits for a burst or 40 ticks.
                    chunkUnloadBurstCount = 0;
                    lastChunkUnloadTrimTick = worldTickCounter;
                }
            }
        });

        eventBus.subscribe(OptimizationEventBus.EventType.WORLD_TICK_END, event -> {
            worldTickCounter++;
            // Floored at 200 ticks whatever the config holds; adaptive tuning also keeps the
            // configured value within 200 to 12000.
            int maintenanceInterval = Math.max(200, AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks);
            if (AleskoniuConfig.MEMORY_DEDUPLICATION.enabled
                    && (worldTickCounter % maintenanceInterval == 0)) {
                int cacheSize = deduplicator.getCacheSize();
                int maxSize = deduplicator.getMaxCacheSize();
                if (cacheSize > (int) (maxSize * 0.98f)) {
                    deduplicator.softTrimByFraction(0.5f);
                    // If the softer trim still leaves more than 99% of max (above 990 for max
                    // 1000), the whole cache is cleared.
                    if (deduplicator.getCacheSize() > (int) (maxSize * 0.99f)) {
                        deduplicator.clear();
                    }
                } else if (cacheSize > (int) (maxSize * 0.9f)) {
                    deduplicator.softTrimByFraction(0.7f);
                }
            }
            // The low six bits are zero once every 64 ticks; subtracting 2 then keeps scattered
            // unloads from slowly building up to the 24-unload burst.
            if ((worldTickCounter & 63) == 0 && chunkUnloadBurstCount > 0) {
                chunkUnloadBurstCount = Math.max(0, chunkUnloadBurstCount - 2);
            }

            // Converts seconds at 20 ticks per second with a floor of 100 ticks, so 30 seconds
            // gives 600 ticks.
            int statsIntervalTicks = Math.max(100, AleskoniuConfig.ADVANCED.statsLogIntervalSeconds * 20);
            int adaptiveInterval = Math.max(40, AleskoniuConfig.ADVANCED.adaptiveTuneIntervalTicks);
            if (AleskoniuConfig.ADVANCED.adaptiveTuningEnabled) {
                boolean scheduledAdaptive = worldTickCounter % adaptiveInterval == 0;
                // The || operator means the emergency check only runs on off-schedule ticks, so
                // its cooldown stamp is set only when it fires there.
                if (scheduledAdaptive || shouldEmergencyAdaptiveTrigger()) {
                    adaptTuningByLoad();
                }
            }
            if (worldTickCounter % statsIntervalTicks == 0) {
                double hitRatePercent = deduplicator.getHitRate() * 100.0d;
                LOGGER.info(
                        "Lanrelin periodic stats | profile={} | events={} | budgetDrops={} | dedupeHitRate={} | asyncInflight={}/{} | asyncDropped={} | particleBudget={}",
                        AleskoniuConfig.ADVANCED.optimizationProfile,
                        eventBus.getEventCount(),
                        eventBus.getDroppedByBudget(),
                        String.format("%.2f", hitRatePercent) + "%",
                        asyncTaskManager.getInflightTasks(),
                        asyncTaskManager.getMaxInflightTasks(),
                        asyncTaskManager.getDroppedTasks(),
                        AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick);
            }

            if (AleskoniuConfig.WORLD_TICK_OPTIMIZATION.debugLogging) {
                LOGGER.debug(
                        "Tick end: events={}, dedupeHits={}, asyncDropped={}",
                        eventBus.getEventCount(),
                        deduplicator.getHitCount(),
                        asyncTaskManager.getDroppedTasks());
            }
        });
    }

    private void adaptTuningByLoad() {
        long budgetDrops = eventBus.getDroppedByBudget();
        long asyncDrops = asyncTaskManager.getDroppedTasks();
        // Both snapshots are replaced right away, so the next call measures only drops that happen
        // after this one.
        long budgetDelta = budgetDrops - lastBudgetDrops;
        long asyncDelta = asyncDrops - lastAsyncDropped;
        lastBudgetDrops = budgetDrops;
        lastAsyncDropped = asyncDrops;

        int minInterval = Math.max(1, AleskoniuConfig.ADVANCED.adaptiveIntervalMin);
        int maxInterval = Math.max(minInterval, AleskoniuConfig.ADVANCED.adaptiveIntervalMax);
        int threshold = Math.max(1, AleskoniuConfig.ADVANCED.adaptiveDropThreshold);
        // Async drops count double and the result is capped at 4. Example: threshold 50,
        // budgetDelta 30, asyncDelta 10 gives (30 + 20) / 50 = 1.0.
        double dropPressure = Math.min(4.0d, (budgetDelta + asyncDelta * 2.0d) / threshold);
        int inflightMax = Math.max(1, asyncTaskManager.getMaxInflightTasks());
        double inflightRatio = Math.min(1.6d, (double) asyncTaskManager.getInflightTasks() / inflightMax);
        // Inflight use only adds load above 70%. Continuing the example, a ratio of 0.9 adds 0.2 ×
        // 1.6 = 0.32, so loadScore is 0.8 + 0.32 = 1.12.
        double loadScore = Math.min(4.0d, dropPressure * 0.8d + Math.max(0.0d, inflightRatio - 0.7d) * 1.6d);

        // Exponential moving average of the load score.
        smoothedLoad = smoothedLoad * 0.72d + loadScore * 0.28d;

        if (smoothedLoad >= 1.0d) {
            highLoadStreak++;
            lowLoadStreak = 0;
        } else if (smoothedLoad <= 0.35d) {
            lowLoadStreak++;
            highLoadStreak = 0;
        } else {
            highLoadStreak = 0;
            lowLoadStreak = 0;
        }

        // Either a high smoothed load or a single burst of async drops qualifies; with threshold
        // 50 that means asyncDelta of at least 25.
        boolean veryHighLoad = smoothedLoad >= 1.85d || asyncDelta >= Math.max(2, threshold / 2);
        boolean highLoad = highLoadStreak >= 2;
        boolean recovering = lowLoadStreak >= 3;
        // No settings change and nothing is applied on this path, but noChangeCycles still grows
        // and is acted on by a later call that gets past this check.
        if (!highLoad && !recovering) {
            noChangeCycles++;
            return;
        }

        // Intervals rise by 1 under high load and fall by 1 while recovering; step becomes 2
        // whenever veryHighLoad holds, whichever branch below runs.
        int step = highLoad ? 1 : -1;
        if (veryHighLoad) {
            step = 2;
        }

        // Snapshots of the eight tuned values, compared afterwards to tell whether anything
        // actually moved.
        int prevWorldInterval = AleskoniuConfig.ADVANCED.worldTickSampleInterval;
        int prevAiInterval = AleskoniuConfig.ADVANCED.entityAiSampleInterval;
        int prevPacketInterval = AleskoniuConfig.ADVANCED.packetSampleInterval;
        int prevInflight = AleskoniuConfig.ADVANCED.maxAsyncInflightTasks;
        int prevParticles = AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick;
        int prevBudget = AleskoniuConfig.ADVANCED.eventPostBudgetPerTick;
        int prevChunk = AleskoniuConfig.ADVANCED.asyncBatchChunkSize;
        int prevDedupeMaint = AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks;

        AleskoniuConfig.ADVANCED.worldTickSampleInterval = clamp(
                AleskoniuConfig.ADVANCED.worldTickSampleInterval + step, minInterval, maxInterval);
        AleskoniuConfig.ADVANCED.entityAiSampleInterval = clamp(
                AleskoniuConfig.ADVANCED.entityAiSampleInterval + step, minInterval, maxInterval);
        AleskoniuConfig.ADVANCED.packetSampleInterval = clamp(
                AleskoniuConfig.ADVANCED.packetSampleInterval + step, minInterval, maxInterval);

        if (highLoad) {
            // Grow the event budget when budget drops dominate async drops, otherwise shrink it.
            boolean budgetDominant = budgetDelta > asyncDelta * 2;
            // Under high load the inflight cap, particle cap and batch chunk size shrink and
            // dedupe maintenance is spaced further apart. Each value is clamped to its own fixed
            // range.
            AleskoniuConfig.ADVANCED.maxAsyncInflightTasks = clamp(
                    AleskoniuConfig.ADVANCED.maxAsyncInflightTasks - (veryHighLoad ? 72 : 48), 64, 4096);
            AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick = clamp(
                    AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick - (veryHighLoad ? 96 : 72), 64, 4096);
            // With the earlier numbers, 30 > 10 × 2 is true, so the budget grows by 240, up to a
            // ceiling of 100000.
            if (budgetDominant) {
                AleskoniuConfig.ADVANCED.eventPostBudgetPerTick = clamp(
                        AleskoniuConfig.ADVANCED.eventPostBudgetPerTick + 240, 1000, 100000);
            } else {
                AleskoniuConfig.ADVANCED.eventPostBudgetPerTick = clamp(
                        AleskoniuConfig.ADVANCED.eventPostBudgetPerTick - 180, 1000, 100000);
            }
            AleskoniuConfig.ADVANCED.asyncBatchChunkSize = clamp(
                    AleskoniuConfig.ADVANCED.asyncBatchChunkSize - (veryHighLoad ? 16 : 12), 16, 1024);
            AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks = clamp(
                    AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks + (veryHighLoad ? 90 : 60), 200, 12000);
        } else {
            // Recovery reverses the high-load moves in smaller steps (+20, +28, +6, −30), so
            // backing off is faster than recovering. The event budget drops by 90 here as well.
            AleskoniuConfig.ADVANCED.maxAsyncInflightTasks = clamp(
                    AleskoniuConfig.ADVANCED.maxAsyncInflightTasks + 20, 64, 4096);
            AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick = clamp(
                    AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick + 28, 64, 4096);
            AleskoniuConfig.ADVANCED.eventPostBudgetPerTick = clamp(
                    AleskoniuConfig.ADVANCED.eventPostBudgetPerTick - 90, 1000, 100000);
            AleskoniuConfig.ADVANCED.asyncBatchChunkSize = clamp(
                    AleskoniuConfig.ADVANCED.asyncBatchChunkSize + 6, 16, 1024);
            AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks = clamp(
                    AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks - 30, 200, 12000);
        }

        // False when every value was already pinned at its clamp bound, which sends the cycle into
        // the no-change count.
        boolean changed = prevWorldInterval != AleskoniuConfig.ADVANCED.worldTickSampleInterval
                || prevAiInterval != AleskoniuConfig.ADVANCED.entityAiSampleInterval
                || prevPacketInterval != AleskoniuConfig.ADVANCED.packetSampleInterval
                || prevInflight != AleskoniuConfig.ADVANCED.maxAsyncInflightTasks
                || prevParticles != AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick
                || prevBudget != AleskoniuConfig.ADVANCED.eventPostBudgetPerTick
                || prevChunk != AleskoniuConfig.ADVANCED.asyncBatchChunkSize
                || prevDedupeMaint != AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks;
        noChangeCycles = changed ? 0 : noChangeCycles + 1;

        // With adaptiveTuneIntervalTicks 200 the cooldown is 66 ticks under very high load and 100
        // ticks otherwise.
        int adaptiveApplyCooldownTicks = veryHighLoad
                ? Math.max(20, AleskoniuConfig.ADVANCED.adaptiveTuneIntervalTicks / 3)
                : Math.max(60, AleskoniuConfig.ADVANCED.adaptiveTuneIntervalTicks / 2);
        // Values changed inside the cooldown stay written to AleskoniuConfig.ADVANCED without
        // being applied. A later call that changes something and clears the cooldown pushes them
        // through applyRuntimeSettings together, as does the fourth cycle in a row that changes
        // nothing.
        if (changed && (worldTickCounter - lastAdaptiveApplyTick >= adaptiveApplyCooldownTicks)) {
            AleskoniuConfig.applyRuntimeSettings();
            lastAdaptiveApplyTick = worldTickCounter;
        } else if (!changed && noChangeCycles >= 4) {
            AleskoniuConfig.applyRuntimeSettings();
            noChangeCycles = 0;
        }

        // Logs the deltas and the values now held in ADVANCED, whether or not they were applied in
        // this cycle.
        if (AleskoniuConfig.WORLD_TICK_OPTIMIZATION.debugLogging) {
            LOGGER.debug(
                    "Adaptive tuning update | budgetDelta={} asyncDelta={} smoothedLoad={} intervals={}/{}/{} inflightMax={} particleBudget={} asyncChunk={} dedupeMaint={}",
                    budgetDelta,
                    asyncDelta,
                    String.format("%.2f", smoothedLoad),
                    AleskoniuConfig.ADVANCED.worldTickSampleInterval,
                    AleskoniuConfig.ADVANCED.entityAiSampleInterval,
                    AleskoniuConfig.ADVANCED.packetSampleInterval,
                    AleskoniuConfig.ADVANCED.maxAsyncInflightTasks,
                    AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick,
                    AleskoniuConfig.ADVANCED.asyncBatchChunkSize,
                    AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks);
        }
    }

    /**
     * Fires at most once per 30 ticks and leaves the drop snapshots untouched, so
     * adaptTuningByLoad still sees the full delta.
     */
    private boolean shouldEmergencyAdaptiveTrigger() {
        if (worldTickCounter - lastEmergencyAdaptiveTick < 30) {
            return false;
        }
        int threshold = Math.max(1, AleskoniuConfig.ADVANCED.adaptiveDropThreshold);
        long budgetDelta = eventBus.getDroppedByBudget() - lastBudgetDrops;
        long asyncDelta = asyncTaskManager.getDroppedTasks() - lastAsyncDropped;
        // Multiplying by 2L keeps the product in long arithmetic. With threshold 50 this needs 100
        // budget drops or 16 async drops since the last tuning cycle.
        boolean emergency = budgetDelta >= threshold * 2L || asyncDelta >= Math.max(3, threshold / 3);
        if (emergency) {
            lastEmergencyAdaptiveTick = worldTickCounter;
        }
        return emergency;
    }

    /**
     * If min exceeded max the result would be min; every call here passes min no greater than max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Gets the memory deduplicator instance.
     *
     * @return the deduplicator
     */
    public MemoryDeduplicator getDeduplicator() {
        // Returns the singleton captured in the constructor; the other two getters below do the
        // same for their components.
        return deduplicator;
    }

    /**
     * Gets the async task manager instance.
     *
     * @return the task manager
     */
    public AsyncTaskManager getAsyncTaskManager() {
        return asyncTaskManager;
    }

    /**
     * Gets the optimization event bus instance.
     *
     * @return the event bus
     */
    public OptimizationEventBus getEventBus() {
        return eventBus;
    }

    /**
     * Logs all optimization statistics.
     */
    public void logAllStats() {
        // Prints header lines and the five feature flags, then delegates to the logStats of each
        // component in turn: deduplicator, task manager, event bus.
        LOGGER.info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        LOGGER.info("║        LANRELIN OPTIMIZATION STATISTICS              ║");
        LOGGER.info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        LOGGER.info("Active Features:");
        LOGGER.info("  World Tick Optimization: {}", AleskoniuConfig.WORLD_TICK_OPTIMIZATION.enabled);
        LOGGER.info("  Memory Deduplication: {}", AleskoniuConfig.MEMORY_DEDUPLICATION.enabled);
        LOGGER.info("  Packet Optimization: {}", AleskoniuConfig.PACKET_OPTIMIZATION.enabled);
        LOGGER.info("  Block Update Optimization: {}", AleskoniuConfig.BLOCK_UPDATE_OPTIMIZATION.enabled);
        LOGGER.info("  Entity AI Batching: {}", AleskoniuConfig.ENTITY_AI_BATCHING.enabled);
        LOGGER.info("");
        deduplicator.logStats();
        asyncTaskManager.logStats();
        eventBus.logStats();
        LOGGER.info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
    }
}

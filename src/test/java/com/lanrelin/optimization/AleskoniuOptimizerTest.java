/*
 * Drives the listeners registered by GameSupport.start, by calling hooks on a class_3218 and
 * posting on the shared bus, then reads the deduplicator and config to see what the listeners did.
 * Block updates pass their positions through the deduplicator, while chunk unloads and world tick
 * ends trim its cache. Budget drops feed adaptive tuning, which rewrites config values and pushes
 * the new limits to the bus and the task manager. Before each test a CUSTOM setup with a 2048
 * cache, a sample interval of 1 and tuning off is applied, keeping the numbers predictable.
 * Afterwards the cache, config and recorded state are reset.
 */
package com.lanrelin.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelin.GameSupport;
import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.events.OptimizationEventBus.EventType;
import com.lanrelin.optimization.async.AsyncTaskManager;
import com.lanrelin.optimization.memory.MemoryDeduplicator;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_9904;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The optimizer's listeners, as the started mod registered them. */
class AleskoniuOptimizerTest {
    private final MemoryDeduplicator dedup = MemoryDeduplicator.getInstance();
    private final OptimizationEventBus bus = OptimizationEventBus.getInstance();
    private final class_3218 level = new class_3218();

    @BeforeAll
    static void start() {
        GameSupport.start();
    }

    @BeforeEach
    void customProfileWithASmallCache() {
        // CUSTOM keeps these hand-set values when applyRuntimeSettings runs. Applying them is what
        // sets the deduplicator's limit to 2048, and an interval of 1 makes every world tick post
        // its events.
        AleskoniuConfig.ADVANCED.optimizationProfile = "CUSTOM";
        AleskoniuConfig.ADVANCED.dedupeCacheLimit = 2048;
        AleskoniuConfig.ADVANCED.worldTickSampleInterval = 1;
        AleskoniuConfig.ADVANCED.adaptiveTuningEnabled = false;
        AleskoniuConfig.WORLD_TICK_OPTIMIZATION.enabled = true;
        AleskoniuConfig.applyRuntimeSettings();
        // Clears after applying so each test starts with an empty cache under the 2048 limit.
        dedup.clear();
    }

    @AfterEach
    void reset() {
        dedup.clear();
        GameSupport.resetConfig();
        GameSupport.clearRecorded();
    }

    @Test
    void blockUpdatesDeduplicateTheirPositions() {
        AleskoniuConfig.BLOCK_UPDATE_OPTIMIZATION.enabled = true;
        // Hits are measured from the count before the calls because the singleton's counter is
        // shared with other tests.
        long hits = dedup.getHitCount();
        // Two equal positions at (1, 70, -3): the first is stored as a miss and the second hits
        // it, leaving a single entry.
        level.method_8452(new class_2338(1, 70, -3), new class_2248(), new class_9904());
        level.method_8452(new class_2338(1, 70, -3), new class_2248(), new class_9904());
        assertEquals(hits + 1, dedup.getHitCount());
        assertEquals(1, dedup.getCacheSize());
    }

    @Test
    void chunkUnloadsTrimANearlyFullCache() {
        // 2000 of 2048 slots are filled. After 24 CHUNK_UNLOAD posts, round(2048 * 0.55) = 1126
        // entries remain, so the target is a share of the limit, not of the current size.
        fill(2000);
        for (int i = 0; i < 24; i++) {
            bus.post(EventType.CHUNK_UNLOAD);
        }
        assertEquals(Math.round(2048 * 0.55f), dedup.getCacheSize());
    }

    @Test
    void worldTickEndsRunTheCacheMaintenance() {
        // A maintenance interval of 200 over 200 world ticks gives at least one pass. It cuts 1900
        // entries to round(2048 * 0.7) = 1434.
        AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks = 200;
        fill(1900);
        for (int tick = 0; tick < 200; tick++) {
            level.method_18765(() -> true);
        }
        assertEquals(Math.round(2048 * 0.7f), dedup.getCacheSize());
    }

    @Test
    void budgetDropsMakeTheTuningRaiseIntervalsAndPushTheNewLimits() {
        // Tuning runs every 40 ticks and reacts at 20 drops. Each tick posts 520 ENTITY_AI_END
        // events against a budget of 500; posts with no subscriber use no budget, so
        // GameSupport.recorded is called with that type first.
        AleskoniuConfig.ADVANCED.adaptiveTuningEnabled = true;
        AleskoniuConfig.ADVANCED.adaptiveTuneIntervalTicks = 40;
        AleskoniuConfig.ADVANCED.adaptiveDropThreshold = 20;
        AleskoniuConfig.ADVANCED.eventPostBudgetPerTick = 500;
        AleskoniuConfig.ADVANCED.maxAsyncInflightTasks = 1000;
        AleskoniuConfig.applyRuntimeSettings();
        GameSupport.recorded(EventType.ENTITY_AI_END);
        for (int tick = 0; tick < 200; tick++) {
            for (int i = 0; i < 520; i++) {
                bus.post(EventType.ENTITY_AI_END);
            }
            level.method_18765(() -> true);
        }
        // The assertions expect the drops to make tuning raise both sample intervals, lower the
        // inflight cap and raise the budget. They also expect the new limits to reach the bus and
        // AsyncTaskManager, not just the config.
        assertTrue(AleskoniuConfig.ADVANCED.worldTickSampleInterval > 1);
        assertTrue(AleskoniuConfig.ADVANCED.entityAiSampleInterval > 1);
        assertTrue(AleskoniuConfig.ADVANCED.maxAsyncInflightTasks < 1000);
        assertTrue(AleskoniuConfig.ADVANCED.eventPostBudgetPerTick > 500);
        assertTrue(bus.getEventBudgetPerTick() > 500);
        assertTrue(AsyncTaskManager.getInstance().getMaxInflightTasks() < 1000);
    }

    /**
     * Each Integer value is distinct, so every call is a miss and adds one entry.
     */
    private void fill(int count) {
        for (int i = 0; i < count; i++) {
            dedup.deduplicate(2_000_000 + i);
        }
    }
}

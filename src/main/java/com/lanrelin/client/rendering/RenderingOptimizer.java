/*
 * Adapts client rendering limits to runtime load, driven by the event-bus listeners that init
 * registers once. Each chunk-load signal feeds a burst detector that can arm a timed chunk
 * governor. Each frame end measures frame time, arms or expires a spike governor, periodically
 * checks crowd density, and blends these into a smoothed pressure score. From that score it
 * narrows the particle budget, particle cull distance, ambient sample interval, async inflight cap
 * and entity cull radii. The results sit in static fields that the public getters and cull checks
 * read, falling back to config values when no override is set.
 */
package com.lanrelin.client.rendering;

import com.lanrelin.client.rendering.advanced.ParticleBatchingController;
import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.optimization.async.AsyncTaskManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_2580;
import net.minecraft.class_2586;
import net.minecraft.class_2597;
import net.minecraft.class_2640;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side rendering optimizer.
 *
 * Listens to render and chunk-load events on the optimization event bus and
 * adapts particle budgets, cull distances, ambient sampling and async inflight
 * limits to the current runtime pressure.
 */
@Environment(EnvType.CLIENT)
public class RenderingOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.rendering");

    /**
     * Chunk bursts are counted in a fixed window that starts at its first signal; three signals
     * within 0.9 s arm the chunk governor, which then holds for 2.2 s after the last qualifying
     * signal.
     */
    private static final long CHUNK_BURST_WINDOW_NS = 900_000_000L;
    private static final long CHUNK_GOVERNOR_HOLD_NS = 2_200_000_000L;
    /**
     * Each spike frame pushes the spike governor's end time 2.2 s past that frame, so repeated
     * spikes keep it on.
     */
    private static final long SPIKE_GOVERNOR_HOLD_NS = 2_200_000_000L;
    private static final int CHUNK_BURST_THRESHOLD = 3;
    private static final int DENSITY_RECHECK_INTERVAL_FRAMES = 10;
    private static final double ITEM_ENTITY_CULL_DISTANCE = 20.0D;
    private static final double CROWDED_ITEM_ENTITY_CULL_DISTANCE = 12.0D;
    private static final double EXPERIENCE_ORB_CULL_DISTANCE = 16.0D;
    private static final double CROWDED_EXPERIENCE_ORB_CULL_DISTANCE = 10.0D;
    private static final double BLOCK_ENTITY_CULL_DISTANCE = 32.0D;
    private static final double CROWDED_BLOCK_ENTITY_CULL_DISTANCE = 18.0D;

    /**
     * Keyed by runtime class, so the critical test runs once per block-entity class rather than
     * once per render call.
     */
    private static final Map<Class<?>, Boolean> CRITICAL_BLOCK_ENTITY_CACHE = new ConcurrentHashMap<>();
    /**
     * Radii are stored squared so they compare directly with squared distances; these start values
     * are the zero-pressure radii (for example 20 squared is 400).
     */
    private static volatile double runtimeItemCullDistanceSq = ITEM_ENTITY_CULL_DISTANCE * ITEM_ENTITY_CULL_DISTANCE;
    private static volatile double runtimeExperienceOrbCullDistanceSq =
        EXPERIENCE_ORB_CULL_DISTANCE * EXPERIENCE_ORB_CULL_DISTANCE;
    private static volatile double runtimeBlockEntityCullDistanceSq =
        BLOCK_ENTITY_CULL_DISTANCE * BLOCK_ENTITY_CULL_DISTANCE;

    private static boolean chunkGovernorActive = false;
    private static boolean frameSpikeGovernorActive = false;
    private static boolean crowdedModeActive = false;
    private static boolean crowdedModeCached = false;
    private static long chunkWindowStartNs = 0L;
    private static int chunkSignalsInWindow = 0;
    private static long chunkGovernorUntilNs = 0L;
    private static long frameSpikeGovernorUntilNs = 0L;
    private static long lastRenderEndNs = 0L;
    private static int densityCheckFrameCounter = 0;

    /**
     * A value of -1, or any value of zero or less, means no override, and the getters then use the
     * config value.
     */
    private static volatile int runtimeParticleBudgetOverride = -1;
    private static volatile int runtimeCullDistanceOverride = -1;
    private static volatile int runtimeAmbientSampleOverride = -1;
    private static volatile float runtimePressureScore = 0.0f;
    /**
     * Starts at 16 ms so the first frame-pressure reading is zero until real frame times are
     * blended in.
     */
    private static volatile float smoothedFrameMs = 16.0f;

    private static int appliedAsyncInflight = -1;
    private static long lastAsyncInflightApplyNs = 0L;

    private static boolean initialized = false;

    /**
     * Initialize rendering optimizations
     * Call this during client initialization
     */
    public static void init() {
        // Repeat calls return here, so the listeners are never subscribed twice.
        if (initialized) {
            return;
        }

        initialized = true;
        LOGGER.info("Initializing client-side rendering optimizations");

        // Register rendering optimization listeners
        OptimizationEventBus bus = OptimizationEventBus.getInstance();

        // Every handler reads the enabled flag when its event fires, so toggling the config takes
        // effect without re-subscribing.
        bus.subscribe(OptimizationEventBus.EventType.RENDER_FRAME_PREPARE, event -> {
            if (AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled) {
                ParticleBatchingController.beginFrame();
                if (AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.debugLogging) {
                    LOGGER.debug("Render frame prepare");
                }
            }
        });

        // The per-frame pressure update runs at frame end, because it times frames as the gap
        // between consecutive frame-end events.
        bus.subscribe(OptimizationEventBus.EventType.RENDER_FRAME_END, event -> {
            if (AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled) {
                updateDynamicClientPressure();
                if (AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.debugLogging) {
                    LOGGER.debug("Render frame end");
                }
            }
        });

        bus.subscribe(OptimizationEventBus.EventType.CHUNK_LOAD, event -> {
            if (AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled) {
                onChunkLoadSignal();
            }
        });

        LOGGER.info("✓ Rendering optimization listeners registered (Sodium-compatible)");
    }

    /**
     * The override can only lower the budget, and the result never drops below 64. For example,
     * with config 300 and override 200 the result is 200; with override 40 it is 64.
     */
    public static int getEffectiveParticleBudgetPerTick() {
        int baseBudget = Math.max(64, AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick);
        return runtimeParticleBudgetOverride > 0
            ? Math.max(64, Math.min(baseBudget, runtimeParticleBudgetOverride))
            : baseBudget;
    }

    /**
     * Same scheme as the particle budget, with a floor of 16 blocks.
     */
    public static int getEffectiveParticleCullDistanceBlocks() {
        int baseDistance = Math.max(16, AleskoniuConfig.ADVANCED.particleCullDistanceBlocks);
        return runtimeCullDistanceOverride > 0
            ? Math.max(16, Math.min(baseDistance, runtimeCullDistanceOverride))
            : baseDistance;
    }

    /**
     * Unlike the other two getters, the override replaces the base rather than being capped by it;
     * the update step never sets it below the base interval.
     */
    public static int getEffectiveAmbientEffectSampleInterval() {
        int baseInterval = Math.max(1, AleskoniuConfig.ADVANCED.ambientEffectSampleInterval);
        return runtimeAmbientSampleOverride > 0
            ? Math.max(1, runtimeAmbientSampleOverride)
            : baseInterval;
    }

    /**
     * Reports the last cap actually pushed to the async manager, which can lag the computed target
     * while throttled.
     */
    public static int getEffectiveAsyncInflight() {
        return appliedAsyncInflight > 0
            ? appliedAsyncInflight
            : Math.max(64, AleskoniuConfig.ADVANCED.maxAsyncInflightTasks);
    }

    /**
     * Example: a score of 0.434 rounds to 43 percent.
     */
    public static int getRuntimePressurePercent() {
        return Math.round(clamp01(runtimePressureScore) * 100.0f);
    }

    public static float getSmoothedFrameMs() {
        return smoothedFrameMs;
    }

    public static String getCompactRuntimeSummary() {
        return getRuntimeModeLabel() + " | Frame " + String.format("%.1f", smoothedFrameMs) + "ms"
            + " | Pressure " + getRuntimePressurePercent() + "%";
    }

    /**
     * Active modes are joined with '+', for example "CROWD+SPIKE" or "SPIKE+CHUNK"; with none
     * active the label is "NORMAL".
     */
    public static String getRuntimeModeLabel() {
        StringBuilder mode = new StringBuilder();
        if (crowdedModeActive) {
            mode.append("CROWD");
        }
        if (frameSpikeGovernorActive) {
            if (!mode.isEmpty()) {
                mode.append('+');
            }
            mode.append("SPIKE");
        }
        if (chunkGovernorActive) {
            if (!mode.isEmpty()) {
                mode.append('+');
            }
            mode.append("CHUNK");
        }
        return mode.isEmpty() ? "NORMAL" : mode.toString();
    }

    public static boolean shouldCullEntityRender(class_1297 entity) {
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        // With the feature off or no local player, nothing is culled.
        if (!AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled || player == null || entity == null) {
            return false;
        }

        // Entities of type class_1657, the local player itself, and entities for which method_5782
        // or method_5765 returns true are always rendered.
        if (entity instanceof class_1657 || entity == player || entity.method_5782() || entity.method_5765()) {
            return false;
        }

        double distanceSq = entity.method_5858(player);
        // class_1542 and class_1303 entities are checked against their own pressure-scaled radii
        // before any other rule applies.
        if (entity instanceof class_1542) {
            return distanceSq > runtimeItemCullDistanceSq;
        }

        if (entity instanceof class_1303) {
            return distanceSq > runtimeExperienceOrbCullDistanceSq;
        }

        // Other entities are culled only under load. Between 0.65 and 0.82 pressure without a
        // spike, this check passes but the next one still returns false.
        if (!crowdedModeActive && !frameSpikeGovernorActive && runtimePressureScore < 0.65f) {
            return false;
        }

        // 48 blocks squared is 2304, so only entities beyond that distance are dropped, and only
        // during a spike or at pressure above 0.82.
        if ((frameSpikeGovernorActive || runtimePressureScore > 0.82f) && distanceSq > 48.0 * 48.0) {
            return true;
        }

        return false;
    }

    public static boolean shouldCullBlockEntityRender(class_2586 blockEntity) {
        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        if (!AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled || player == null || blockEntity == null) {
            return false;
        }

        if (isCriticalBlockEntity(blockEntity)) {
            return false;
        }

        // Squared distance from the player to the block entity, compared with the squared radius
        // kept by updateRuntimeCullDistanceSquares.
        double distanceSq = player.method_5707(blockEntity.method_11016().method_46558());
        return distanceSq > runtimeBlockEntityCullDistanceSq;
    }

    private static boolean isCriticalBlockEntity(class_2586 blockEntity) {
        Class<?> type = blockEntity.getClass();
        // The test runs once per runtime class and is cached. Beacons, conduits and end portals
        // and gateways are known by type, as their runtime names are intermediary ones. Other
        // classes are matched by substrings of the simple name, so any class whose name contains
        // these words is never culled.
        return CRITICAL_BLOCK_ENTITY_CACHE.computeIfAbsent(type, cls -> {
            // The instanceof checks use the instance passed in, which is sound because the cache
            // key is that instance's own class.
            String simpleName = cls.getSimpleName();
            return blockEntity instanceof class_2580 || blockEntity instanceof class_2597
                || blockEntity instanceof class_2640
                || simpleName.contains("Beacon")
                || simpleName.contains("Conduit")
                || simpleName.contains("Gateway")
                || simpleName.contains("Portal");
        });
    }

    /**
     * Both governors are updated first so the flags read below reflect this frame's timing and
     * expiry.
     */
    private static void updateDynamicClientPressure() {
        long now = System.nanoTime();
        updateFrameSpikeGovernor(now);
        maybeRestoreChunkGovernor(now);

        class_310 minecraft = class_310.method_1551();
        class_638 level = minecraft.field_1687;
        // With no player or level, all overrides are cleared so the getters return config values,
        // crowd state and its recheck counter are reset, and the async cap goes back to the config
        // base.
        if (minecraft.field_1724 == null || level == null) {
            runtimeParticleBudgetOverride = -1;
            runtimeCullDistanceOverride = -1;
            runtimeAmbientSampleOverride = -1;
            runtimePressureScore = 0.0f;
            crowdedModeActive = false;
            crowdedModeCached = false;
            densityCheckFrameCounter = 0;
            applyAsyncInflight(Math.max(64, AleskoniuConfig.ADVANCED.maxAsyncInflightTasks));
            return;
        }

        int baseInflight = Math.max(64, AleskoniuConfig.ADVANCED.maxAsyncInflightTasks);
        int baseParticleBudget = Math.max(64, AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick);
        int baseCullDistance = Math.max(16, AleskoniuConfig.ADVANCED.particleCullDistanceBlocks);
        int baseAmbientInterval = Math.max(1, AleskoniuConfig.ADVANCED.ambientEffectSampleInterval);

        // Every stage below only tightens: size limits go through min and intervals through max,
        // so targets never exceed the base sizes or drop below the base interval.
        int targetInflight = baseInflight;
        int targetParticleBudget = baseParticleBudget;
        int targetCullDistance = baseCullDistance;
        int targetAmbientInterval = baseAmbientInterval;

        if (chunkGovernorActive) {
            // Example with base inflight 256: 256 × 0.78 = 199.68, truncated to 199, which is
            // above the 128 floor, so the target becomes 199.
            targetInflight = Math.min(targetInflight, Math.max(128, (int) (baseInflight * 0.78f)));
            targetParticleBudget = Math.min(targetParticleBudget, Math.max(160, (int) (baseParticleBudget * 0.90f)));
            targetCullDistance = Math.min(targetCullDistance, Math.max(16, (int) (baseCullDistance * 0.90f)));
            targetAmbientInterval = Math.max(targetAmbientInterval, baseAmbientInterval + 1);
        }

        boolean crowdedNow = false;
        if (AleskoniuConfig.ADVANCED.crowdedClientAdaptiveEnabled) {
            crowdedNow = evaluateCrowdedMode(level);
            if (crowdedNow) {
                targetInflight = Math.min(targetInflight, Math.max(64, AleskoniuConfig.ADVANCED.crowdedAsyncInflightCap));
                targetParticleBudget = Math.min(targetParticleBudget, Math.max(64, AleskoniuConfig.ADVANCED.crowdedParticleBudgetCap));
                targetCullDistance = Math.min(targetCullDistance, Math.max(16, (int) (baseCullDistance * 0.78f)));
                targetAmbientInterval = Math.max(targetAmbientInterval, Math.max(1, AleskoniuConfig.ADVANCED.crowdedAmbientSampleInterval));
            }
        }

        // The log fires only on a change, not every frame.
        if (crowdedNow != crowdedModeActive) {
            crowdedModeActive = crowdedNow;
            LOGGER.info("Crowded server adaptive mode {}", crowdedModeActive ? "ENABLED" : "DISABLED");
        }

        if (frameSpikeGovernorActive) {
            targetInflight = Math.min(targetInflight, Math.max(128, (int) (baseInflight * 0.72f)));
            targetParticleBudget = Math.min(targetParticleBudget, Math.max(160, (int) (baseParticleBudget * 0.70f)));
            targetCullDistance = Math.min(targetCullDistance, Math.max(16, (int) (baseCullDistance * 0.70f)));
            targetAmbientInterval = Math.max(targetAmbientInterval, baseAmbientInterval + 1);
        }

        // Flag weights add up to 1.0. Entity count adds up to 0.14 and slow frames up to 0.20, and
        // the sum is clamped to 0..1.
        float targetPressure = 0.0f;
        if (chunkGovernorActive) {
            targetPressure += 0.28f;
        }
        if (crowdedNow) {
            targetPressure += 0.32f;
        }
        if (frameSpikeGovernorActive) {
            targetPressure += 0.40f;
        }
        float entityPressure = Math.min(
            1.0f,
            (float) level.method_18120() / Math.max(1, AleskoniuConfig.ADVANCED.crowdedEntityThreshold)
        );
        // Example with renderSpikeFrameMs 50 and smoothed 33 ms: (33 − 16) / 34 = 0.5. The
        // denominator is held at least 1 so a spike setting at or below 16 cannot divide by zero
        // or go negative.
        float framePressure = clamp01((smoothedFrameMs - 16.0f) / Math.max(1.0f, AleskoniuConfig.ADVANCED.renderSpikeFrameMs - 16.0f));
        targetPressure = clamp01(targetPressure + (0.14f * entityPressure) + (0.20f * framePressure));

        // Exponential smoothing toward the target. From 0 with a target of 0.40, one frame gives
        // 0.072, so the score moves gradually instead of jumping.
        runtimePressureScore = (runtimePressureScore * 0.82f) + (targetPressure * 0.18f);
        float pressure = clamp01(runtimePressureScore);

        // At full pressure the inflight cap shrinks to 70% of base (floor 96), particles to 56%
        // (floor 128) and cull distance to 76% (floor 16).
        targetInflight = Math.min(targetInflight, Math.max(96, (int) (baseInflight * (1.0f - 0.30f * pressure))));
        targetParticleBudget = Math.min(targetParticleBudget, Math.max(128, (int) (baseParticleBudget * (1.0f - 0.44f * pressure))));
        targetCullDistance = Math.min(targetCullDistance, Math.max(16, (int) (baseCullDistance * (1.0f - 0.24f * pressure))));
        // At 0.5 or more the interval grows by one, and at 0.8 or more by two.
        int pressureAmbientPenalty = pressure >= 0.8f ? 2 : (pressure >= 0.5f ? 1 : 0);
        targetAmbientInterval = Math.max(targetAmbientInterval, baseAmbientInterval + pressureAmbientPenalty);

        // An extra cut applies when smoothed frame time is at least 8 ms over the spike threshold,
        // independent of the pressure score.
        if (smoothedFrameMs >= AleskoniuConfig.ADVANCED.renderSpikeFrameMs + 8.0f) {
            targetInflight = Math.min(targetInflight, Math.max(96, (int) (baseInflight * 0.58f)));
            targetParticleBudget = Math.min(targetParticleBudget, Math.max(96, (int) (baseParticleBudget * 0.50f)));
            targetCullDistance = Math.min(targetCullDistance, Math.max(16, (int) (baseCullDistance * 0.62f)));
            targetAmbientInterval = Math.max(targetAmbientInterval, baseAmbientInterval + 2);
        }

        applyAsyncInflight(targetInflight);
        runtimeParticleBudgetOverride = targetParticleBudget;
        runtimeCullDistanceOverride = targetCullDistance;
        runtimeAmbientSampleOverride = targetAmbientInterval;
        // Recomputed after the pressure update so the cull radii follow this frame's score.
        updateRuntimeCullDistanceSquares();
    }

    private static void updateRuntimeCullDistanceSquares() {
        float pressure = clamp01(runtimePressureScore);
        // Linear between the normal and crowded radii; for example, pressure 0.5 gives an item
        // radius of 16 and a stored square of 256.
        double itemDistance = lerp(ITEM_ENTITY_CULL_DISTANCE, CROWDED_ITEM_ENTITY_CULL_DISTANCE, pressure);
        double orbDistance = lerp(EXPERIENCE_ORB_CULL_DISTANCE, CROWDED_EXPERIENCE_ORB_CULL_DISTANCE, pressure);
        // During a spike the block-entity radius uses at least 0.85 pressure: lerp(32, 18, 0.85) =
        // 20.1 blocks.
        float blockPressure = frameSpikeGovernorActive ? Math.max(pressure, 0.85f) : pressure;
        double blockDistance = lerp(BLOCK_ENTITY_CULL_DISTANCE, CROWDED_BLOCK_ENTITY_CULL_DISTANCE, blockPressure);

        runtimeItemCullDistanceSq = itemDistance * itemDistance;
        runtimeExperienceOrbCullDistanceSq = orbDistance * orbDistance;
        runtimeBlockEntityCullDistanceSq = blockDistance * blockDistance;
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    private static double lerp(double from, double to, float amount) {
        return from + (to - from) * clamp01(amount);
    }

    private static void applyAsyncInflight(int targetInflight) {
        // The cap pushed to AsyncTaskManager is never below 64.
        int safeTarget = Math.max(64, targetInflight);
        if (appliedAsyncInflight == safeTarget) {
            return;
        }

        long now = System.nanoTime();
        // Treats the -1 start value as 0, so the first application counts as a change from zero.
        int delta = Math.abs(safeTarget - Math.max(0, appliedAsyncInflight));
        boolean urgentDrop = appliedAsyncInflight > 0 && safeTarget < appliedAsyncInflight && delta >= 96;
        // Except for the first application or a drop of at least 96, changes within 180 ms of the
        // last push are skipped; the target is recomputed and retried next frame. Example: with
        // 256 applied, a target of 150 (delta 106) applies at once, while 200 (delta 56) waits.
        if (!urgentDrop && appliedAsyncInflight > 0 && now - lastAsyncInflightApplyNs < 180_000_000L) {
            return;
        }

        AsyncTaskManager.getInstance().setMaxInflightTasks(safeTarget);
        appliedAsyncInflight = safeTarget;
        lastAsyncInflightApplyNs = now;
    }

    private static void updateFrameSpikeGovernor(long now) {
        // The first call only records a timestamp, since there is no previous frame to measure
        // against.
        if (lastRenderEndNs != 0L) {
            double frameMs = (now - lastRenderEndNs) / 1_000_000.0D;
            if (frameMs <= 250.0D) {
                // Example: smoothed 16 ms and a 41 ms frame give 16 × 0.84 + 41 × 0.16 = 20 ms.
                smoothedFrameMs = (smoothedFrameMs * 0.84f) + ((float) frameMs * 0.16f);
            }
            if (frameMs > 250.0D) {
                // Ignore long pauses to avoid false spike detection.
                lastRenderEndNs = now;
                // Returning here also skips the expiry check below for this frame; the governor
                // can turn off on the next normal frame.
                return;
            }
            if (frameMs >= AleskoniuConfig.ADVANCED.renderSpikeFrameMs) {
                frameSpikeGovernorUntilNs = now + SPIKE_GOVERNOR_HOLD_NS;
                if (!frameSpikeGovernorActive && AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.debugLogging) {
                    LOGGER.debug("Render spike detected ({} ms), enabling spike governor", String.format("%.2f", frameMs));
                }
                frameSpikeGovernorActive = true;
            }
        }

        lastRenderEndNs = now;
        // Expiry is checked after a possible re-arm, so a spike on this frame keeps the governor
        // on.
        if (frameSpikeGovernorActive && now >= frameSpikeGovernorUntilNs) {
            frameSpikeGovernorActive = false;
        }
    }

    private static boolean evaluateCrowdedMode(class_638 level) {
        densityCheckFrameCounter++;
        // Density is recounted only on every 10th frame; other frames reuse the last result. After
        // a reset, the first real check happens on the 10th frame.
        if (densityCheckFrameCounter < DENSITY_RECHECK_INTERVAL_FRAMES) {
            return crowdedModeCached;
        }
        densityCheckFrameCounter = 0;

        int players = level.method_18456().size();
        int entities = level.method_18120();
        int enterPlayers = Math.max(1, AleskoniuConfig.ADVANCED.crowdedPlayerThreshold);
        int enterEntities = Math.max(1, AleskoniuConfig.ADVANCED.crowdedEntityThreshold);
        // Leave thresholds are 82% of the enter thresholds, truncated. For example, entering at 20
        // players means leaving only below 16.
        int leavePlayers = Math.max(1, (int) (enterPlayers * 0.82f));
        int leaveEntities = Math.max(1, (int) (enterEntities * 0.82f));

        // Lower leave thresholds give hysteresis so the mode does not flicker
        if (crowdedModeCached) {
            // While crowded, mode stays on if either count is still at or above its leave
            // threshold.
            crowdedModeCached = players >= leavePlayers || entities >= leaveEntities;
        } else {
            crowdedModeCached = players >= enterPlayers || entities >= enterEntities;
        }

        return crowdedModeCached;
    }

    private static void onChunkLoadSignal() {
        long now = System.nanoTime();
        // The window is fixed from its first signal rather than sliding. A gap longer than 0.9 s,
        // or the reset done when the governor ends, starts a new count at 1.
        if (chunkWindowStartNs == 0L || now - chunkWindowStartNs > CHUNK_BURST_WINDOW_NS) {
            chunkWindowStartNs = now;
            chunkSignalsInWindow = 1;
        } else {
            chunkSignalsInWindow++;
        }

        // Once the count reaches 3, every further signal in the same window re-arms the governor
        // and extends its hold.
        if (chunkSignalsInWindow >= CHUNK_BURST_THRESHOLD) {
            activateChunkGovernor(now);
        }
    }

    private static void activateChunkGovernor(long now) {
        // While already active and unexpired, only the end time is pushed out, with no log.
        if (chunkGovernorActive && now < chunkGovernorUntilNs) {
            chunkGovernorUntilNs = now + CHUNK_GOVERNOR_HOLD_NS;
            return;
        }

        chunkGovernorUntilNs = now + CHUNK_GOVERNOR_HOLD_NS;
        int baseInflight = Math.max(64, AleskoniuConfig.ADVANCED.maxAsyncInflightTasks);
        // The same 78% formula the frame update applies; here the value is only reported in the
        // log.
        int reducedInflight = Math.max(128, (int) (baseInflight * 0.78f));
        // Logs on a fresh start. If the governor is still flagged active after its end time (not
        // yet cleared by the frame update), it logs only with debug logging on.
        if (!chunkGovernorActive || AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.debugLogging) {
            LOGGER.info("Chunk load burst detected, temporarily reducing async inflight {} -> {}", baseInflight, reducedInflight);
        }
        chunkGovernorActive = true;
    }

    private static void maybeRestoreChunkGovernor(long now) {
        if (!chunkGovernorActive) {
            return;
        }
        if (now < chunkGovernorUntilNs) {
            return;
        }

        chunkGovernorActive = false;
        // The burst window is cleared so a new activation needs three fresh signals.
        chunkSignalsInWindow = 0;
        chunkWindowStartNs = 0L;
        if (AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.debugLogging) {
            LOGGER.debug("Chunk load burst ended, reverting to dynamic async control");
        }
    }
}

/*
 * Keeps the mod's global settings in public static fields and keeps them in step with a
 * pretty-printed JSON file, lanrelin.json, in the Fabric config directory. load reads that file
 * through readPersistedConfig, which writes a default file first if none exists. It then swaps in
 * each deserialized section, clamps the advanced values and calls applyRuntimeSettings; save
 * writes the current objects back and calls the same method. applyRuntimeSettings is the one path
 * from settings to behavior: it re-detects installed mods, overlays the chosen profile preset,
 * forces compatibility overrides, clamps again and pushes budgets into the MemoryDeduplicator,
 * AsyncTaskManager and OptimizationEventBus singletons. All state is static and changed in place,
 * so readers see whatever the latest call left.
 */
package com.lanrelin.config;

import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.optimization.async.AsyncTaskManager;
import com.lanrelin.optimization.memory.MemoryDeduplicator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static holder only; nothing is instantiated, and every public field can be read or replaced from
 * anywhere in the mod.
 */
public class AleskoniuConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.config");
    /**
     * Shared by save, readPersistedConfig and createDefaultConfig, so the file is always written
     * in the same indented layout and parsed with the same field mapping.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Per-feature switches, each a separate mutable object; load replaces these references, so
     * code that cached an old FeatureConfig instance will not see newly loaded values.
     */
    public static FeatureConfig WORLD_TICK_OPTIMIZATION = new FeatureConfig();
    public static FeatureConfig MEMORY_DEDUPLICATION = new FeatureConfig();
    public static FeatureConfig PACKET_OPTIMIZATION = new FeatureConfig();
    public static FeatureConfig RENDER_PIPELINE_OPTIMIZATION = new FeatureConfig();
    public static FeatureConfig PARTICLE_CULLING = new FeatureConfig();
    public static FeatureConfig BLOCK_UPDATE_OPTIMIZATION = new FeatureConfig();
    public static FeatureConfig ENTITY_AI_BATCHING = new FeatureConfig();
    public static FeatureConfig PARTICLE_BATCHING_TICKING = new FeatureConfig();
    public static FeatureConfig AI_DISTANCE_THROTTLING = new FeatureConfig();
    public static FeatureConfig FAST_COLLISION_BROADPHASE = new FeatureConfig();
    public static FeatureConfig FLUID_UPDATE_OPTIMIZATION = new FeatureConfig();

    /**
     * Tuning values that sanitizeAdvanced clamps, and that applyProfilePreset and
     * applyCompatibilityAdjustments may overwrite whenever applyRuntimeSettings runs.
     */
    public static AdvancedSettings ADVANCED = new AdvancedSettings();

    /**
     * Stay false until detectInstalledOptimizationMods runs, which happens in load and again on
     * every applyRuntimeSettings call; they are derived state and are never written to the JSON
     * file.
     */
    public static boolean HAS_SODIUM = false;
    public static boolean HAS_LITHIUM = false;
    public static boolean HAS_KRYPTON = false;
    public static boolean HAS_IRIS = false;
    public static boolean HAS_ENTITY_CULLING = false;
    public static boolean HAS_FERRITECORE = false;

    /**
     * Every feature starts enabled with debug logging off, both on a fresh start and for any
     * section missing from the JSON.
     */
    public static class FeatureConfig {
        @SerializedName("enabled")
        public boolean enabled = true;
        @SerializedName("debug_logging")
        public boolean debugLogging = false;
    }

    /**
     * The field initializers are the values used for any key absent from the file, because Gson
     * builds the object through its no-arg constructor before filling the keys it finds.
     */
    public static class AdvancedSettings {
        @SerializedName("optimization_profile")
        public String optimizationProfile = "CLIENT";
        @SerializedName("auto_apply_profile")
        public boolean autoApplyProfile = true;
        @SerializedName("world_tick_sample_interval")
        public int worldTickSampleInterval = 1;
        @SerializedName("entity_ai_sample_interval")
        public int entityAiSampleInterval = 1;
        @SerializedName("packet_sample_interval")
        public int packetSampleInterval = 1;
        @SerializedName("max_async_inflight_tasks")
        public int maxAsyncInflightTasks = 320;
        @SerializedName("dedupe_cache_limit")
        public int dedupeCacheLimit = 65536;
        @SerializedName("dedupe_maintenance_interval_ticks")
        public int dedupeMaintenanceIntervalTicks = 1200;
        @SerializedName("event_post_budget_per_tick")
        public int eventPostBudgetPerTick = 5200;
        @SerializedName("stats_log_interval_seconds")
        public int statsLogIntervalSeconds = 60;
        @SerializedName("async_batch_chunk_size")
        public int asyncBatchChunkSize = 128;
        @SerializedName("adaptive_tuning_enabled")
        public boolean adaptiveTuningEnabled = true;
        @SerializedName("adaptive_tune_interval_ticks")
        public int adaptiveTuneIntervalTicks = 200;
        @SerializedName("adaptive_drop_threshold")
        public int adaptiveDropThreshold = 40;
        @SerializedName("adaptive_interval_min")
        public int adaptiveIntervalMin = 1;
        @SerializedName("adaptive_interval_max")
        public int adaptiveIntervalMax = 12;
        @SerializedName("particle_cull_distance_blocks")
        public int particleCullDistanceBlocks = 48;
        @SerializedName("particle_max_spawns_per_tick")
        public int particleMaxSpawnsPerTick = 760;
        @SerializedName("crowded_client_adaptive_enabled")
        public boolean crowdedClientAdaptiveEnabled = true;
        @SerializedName("crowded_player_threshold")
        public int crowdedPlayerThreshold = 45;
        @SerializedName("crowded_entity_threshold")
        public int crowdedEntityThreshold = 220;
        @SerializedName("crowded_async_inflight_cap")
        public int crowdedAsyncInflightCap = 280;
        @SerializedName("crowded_particle_budget_cap")
        public int crowdedParticleBudgetCap = 560;
        @SerializedName("render_spike_frame_ms")
        public int renderSpikeFrameMs = 26;
        @SerializedName("ambient_effect_sample_interval")
        public int ambientEffectSampleInterval = 2;
        @SerializedName("crowded_ambient_sample_interval")
        public int crowdedAmbientSampleInterval = 4;
        /**
         * When false, applyCompatibilityAdjustments returns at once, skipping the external-mod
         * deferrals, the client focus overrides and the non-CUSTOM budget caps.
         */
        @SerializedName("compatibility_guard_enabled")
        public boolean compatibilityGuardEnabled = true;
        @SerializedName("prefer_external_network_optimizers")
        public boolean preferExternalNetworkOptimizers = true;
        @SerializedName("prefer_external_ai_optimizers")
        public boolean preferExternalAiOptimizers = true;
        @SerializedName("prefer_external_memory_optimizers")
        public boolean preferExternalMemoryOptimizers = true;
        /**
         * Set by the CLIENT and ULTRA_MP presets and cleared by the others; when true and the
         * profile is not CUSTOM, it forces several feature switches in
         * applyCompatibilityAdjustments.
         */
        @SerializedName("multiplayer_client_focus_enabled")
        public boolean multiplayerClientFocusEnabled = true;
        /**
         * This field and the remaining ones below are never written by any preset, so they keep
         * whatever the file holds and are only clamped.
         */
        @SerializedName("ai_near_interval")
        public int aiNearInterval = 1;
        @SerializedName("ai_mid_interval")
        public int aiMidInterval = 2;
        @SerializedName("ai_far_interval")
        public int aiFarInterval = 5;
        @SerializedName("ai_mid_distance")
        public int aiMidDistance = 24;
        @SerializedName("ai_far_distance")
        public int aiFarDistance = 64;
        @SerializedName("particle_far_tick_interval")
        public int particleFarTickInterval = 3;
        @SerializedName("particle_far_distance_blocks")
        public int particleFarDistanceBlocks = 36;
        @SerializedName("fluid_update_interval")
        public int fluidUpdateInterval = 2;
        @SerializedName("fluid_far_distance_blocks")
        public int fluidFarDistanceBlocks = 80;
        @SerializedName("collision_density_threshold")
        public int collisionDensityThreshold = 24;
    }

    /**
     * CUSTOM tells applyRuntimeSettings to skip presets and applyCompatibilityAdjustments to skip
     * its profile-dependent overrides.
     */
    public enum OptimizationProfile {
        CLIENT,
        ULTRA_MP,
        SAFE,
        BALANCED,
        AGGRESSIVE,
        CUSTOM;
        /**
         * Total mapping: null or an unrecognized name both fall back to CLIENT, so callers never
         * get null or an exception.
         */
        public static OptimizationProfile fromString(String value) {
            if (value == null) return CLIENT;
            try {
                // Upper-casing first lets a file value such as "balanced" match BALANCED; anything
                // valueOf still rejects lands in the catch below.
                return valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ex) {
                return CLIENT;
            }
        }
    }

    /**
     * Serializes the live static objects, not copies, so anything applyCompatibilityAdjustments
     * forced earlier, such as a disabled feature, is written to disk as the user's setting.
     */
    public static void save() {
        try {
            Path configPath = FabricLoader.getInstance().getConfigDir().resolve("lanrelin.json");
            // Creates the config directory if it is absent; writeString below would otherwise fail
            // with an IOException.
            Files.createDirectories(configPath.getParent());
            // Assigning every field explicitly overrides the fresh defaults that ConfigRoot's
            // initializers create, so the file mirrors current memory for all twelve sections.
            ConfigRoot root = new ConfigRoot();
            root.world_tick_optimization = WORLD_TICK_OPTIMIZATION;
            root.memory_deduplication = MEMORY_DEDUPLICATION;
            root.packet_optimization = PACKET_OPTIMIZATION;
            root.render_pipeline_optimization = RENDER_PIPELINE_OPTIMIZATION;
            root.particle_culling = PARTICLE_CULLING;
            root.block_update_optimization = BLOCK_UPDATE_OPTIMIZATION;
            root.entity_ai_batching = ENTITY_AI_BATCHING;
            root.particle_batching_ticking = PARTICLE_BATCHING_TICKING;
            root.ai_distance_throttling = AI_DISTANCE_THROTTLING;
            root.fast_collision_broadphase = FAST_COLLISION_BROADPHASE;
            root.fluid_update_optimization = FLUID_UPDATE_OPTIMIZATION;
            root.advanced_settings = ADVANCED;
            Files.writeString(configPath, gson.toJson(root), StandardCharsets.UTF_8);
            // Runs after the write, so preset and compatibility changes made here show up in
            // memory but only reach the file on the next save.
            applyRuntimeSettings();
            LOGGER.info("Configuration saved successfully");
        } catch (IOException e) {
            LOGGER.error("Failed to save config", e);
        }
    }

    /**
     * Always returns a non-null ConfigRoot, either parsed from disk or freshly built with
     * defaults; it never touches the static fields, so it can be used to inspect the file without
     * applying it.
     */
    public static ConfigRoot readPersistedConfig() {
        try {
            Path configPath = FabricLoader.getInstance().getConfigDir().resolve("lanrelin.json");
            // A first run produces a file on disk before reading, so the read below always has
            // something to parse unless the write itself failed.
            if (!Files.exists(configPath)) {
                createDefaultConfig(configPath);
                LOGGER.info("Created default config at {}", configPath);
            }
            String json = Files.readString(configPath, StandardCharsets.UTF_8);
            // Gson returns null for an empty document, so a zero-length file yields default
            // settings instead of a null root.
            ConfigRoot root = gson.fromJson(json, ConfigRoot.class);
            return root != null ? root : new ConfigRoot();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Failed to read persisted config, using defaults", e);
            return new ConfigRoot();
        }
    }

    /**
     * Replaces all static config objects from disk, then normalizes and applies them. Call this
     * before anything reads the settings, since until then the fields hold only initializer
     * defaults and the singletons keep their own values.
     */
    public static void load() {
        ConfigRoot root = readPersistedConfig();
        // A key written explicitly as null in the JSON makes Gson store null, so each section
        // falls back to a fresh default object here rather than leaving a null static field.
        WORLD_TICK_OPTIMIZATION = root.world_tick_optimization != null ? root.world_tick_optimization : new FeatureConfig();
        MEMORY_DEDUPLICATION = root.memory_deduplication != null ? root.memory_deduplication : new FeatureConfig();
        PACKET_OPTIMIZATION = root.packet_optimization != null ? root.packet_optimization : new FeatureConfig();
        RENDER_PIPELINE_OPTIMIZATION = root.render_pipeline_optimization != null ? root.render_pipeline_optimization : new FeatureConfig();
        PARTICLE_CULLING = root.particle_culling != null ? root.particle_culling : new FeatureConfig();
        BLOCK_UPDATE_OPTIMIZATION = root.block_update_optimization != null ? root.block_update_optimization : new FeatureConfig();
        ENTITY_AI_BATCHING = root.entity_ai_batching != null ? root.entity_ai_batching : new FeatureConfig();
        PARTICLE_BATCHING_TICKING = root.particle_batching_ticking != null ? root.particle_batching_ticking : new FeatureConfig();
        AI_DISTANCE_THROTTLING = root.ai_distance_throttling != null ? root.ai_distance_throttling : new FeatureConfig();
        FAST_COLLISION_BROADPHASE = root.fast_collision_broadphase != null ? root.fast_collision_broadphase : new FeatureConfig();
        FLUID_UPDATE_OPTIMIZATION = root.fluid_update_optimization != null ? root.fluid_update_optimization : new FeatureConfig();
        ADVANCED = root.advanced_settings != null ? root.advanced_settings : new AdvancedSettings();
        // Clamping runs before mod detection and before applyRuntimeSettings so that preset and
        // compatibility logic start from in-range values and a valid profile name.
        sanitizeAdvanced();
        detectInstalledOptimizationMods();
        // applyRuntimeSettings repeats detection and sanitizing itself; the calls above only
        // guarantee a consistent state before it starts.
        applyRuntimeSettings();
        LOGGER.info("Configuration loaded successfully");
    }

    /**
     * Idempotent: running it twice gives the same result, which is why applyRuntimeSettings and
     * applyProfilePreset can both call it freely.
     */
    private static void sanitizeAdvanced() {
        // Round-trips through the enum so an unknown or lower-case name is stored as an exact
        // constant, for example "balanced" becomes "BALANCED" and "fast" becomes "CLIENT".
        ADVANCED.optimizationProfile = OptimizationProfile.fromString(ADVANCED.optimizationProfile).name();
        // Each clamp pulls out-of-range input to the nearest bound, for example a sample interval
        // of 0 becomes 1 and 50 becomes 20.
        ADVANCED.worldTickSampleInterval = clamp(ADVANCED.worldTickSampleInterval, 1, 20);
        ADVANCED.entityAiSampleInterval = clamp(ADVANCED.entityAiSampleInterval, 1, 20);
        ADVANCED.packetSampleInterval = clamp(ADVANCED.packetSampleInterval, 1, 20);
        ADVANCED.maxAsyncInflightTasks = clamp(ADVANCED.maxAsyncInflightTasks, 64, 4096);
        ADVANCED.dedupeCacheLimit = clamp(ADVANCED.dedupeCacheLimit, 2048, 262144);
        ADVANCED.dedupeMaintenanceIntervalTicks = clamp(ADVANCED.dedupeMaintenanceIntervalTicks, 200, 12000);
        ADVANCED.eventPostBudgetPerTick = clamp(ADVANCED.eventPostBudgetPerTick, 500, 100000);
        ADVANCED.statsLogIntervalSeconds = clamp(ADVANCED.statsLogIntervalSeconds, 5, 600);
        ADVANCED.asyncBatchChunkSize = clamp(ADVANCED.asyncBatchChunkSize, 16, 1024);
        ADVANCED.adaptiveTuneIntervalTicks = clamp(ADVANCED.adaptiveTuneIntervalTicks, 40, 4000);
        ADVANCED.adaptiveDropThreshold = clamp(ADVANCED.adaptiveDropThreshold, 1, 10000);
        ADVANCED.adaptiveIntervalMin = clamp(ADVANCED.adaptiveIntervalMin, 1, 20);
        ADVANCED.adaptiveIntervalMax = clamp(ADVANCED.adaptiveIntervalMax, 1, 20);
        ADVANCED.particleCullDistanceBlocks = clamp(ADVANCED.particleCullDistanceBlocks, 16, 256);
        ADVANCED.particleMaxSpawnsPerTick = clamp(ADVANCED.particleMaxSpawnsPerTick, 64, 4096);
        ADVANCED.crowdedPlayerThreshold = clamp(ADVANCED.crowdedPlayerThreshold, 8, 300);
        ADVANCED.crowdedEntityThreshold = clamp(ADVANCED.crowdedEntityThreshold, 40, 2000);
        ADVANCED.crowdedAsyncInflightCap = clamp(ADVANCED.crowdedAsyncInflightCap, 64, 4096);
        ADVANCED.crowdedParticleBudgetCap = clamp(ADVANCED.crowdedParticleBudgetCap, 64, 4096);
        ADVANCED.renderSpikeFrameMs = clamp(ADVANCED.renderSpikeFrameMs, 10, 120);
        ADVANCED.ambientEffectSampleInterval = clamp(ADVANCED.ambientEffectSampleInterval, 1, 8);
        ADVANCED.crowdedAmbientSampleInterval = clamp(ADVANCED.crowdedAmbientSampleInterval, 1, 10);
        ADVANCED.aiNearInterval = clamp(ADVANCED.aiNearInterval, 1, 20);
        ADVANCED.aiMidInterval = clamp(ADVANCED.aiMidInterval, 1, 40);
        ADVANCED.aiFarInterval = clamp(ADVANCED.aiFarInterval, 1, 80);
        ADVANCED.aiMidDistance = clamp(ADVANCED.aiMidDistance, 8, 128);
        ADVANCED.aiFarDistance = clamp(ADVANCED.aiFarDistance, 16, 256);
        ADVANCED.particleFarTickInterval = clamp(ADVANCED.particleFarTickInterval, 1, 10);
        ADVANCED.particleFarDistanceBlocks = clamp(ADVANCED.particleFarDistanceBlocks, 16, 256);
        ADVANCED.fluidUpdateInterval = clamp(ADVANCED.fluidUpdateInterval, 1, 10);
        ADVANCED.fluidFarDistanceBlocks = clamp(ADVANCED.fluidFarDistanceBlocks, 32, 320);
        ADVANCED.collisionDensityThreshold = clamp(ADVANCED.collisionDensityThreshold, 4, 256);
        // Enforces crowded ambient interval ≥ normal ambient interval after clamping, for example
        // ambient 8 with crowded 3 raises crowded to 8, which is still within its 1 to 10 range.
        if (ADVANCED.crowdedAmbientSampleInterval < ADVANCED.ambientEffectSampleInterval) {
            ADVANCED.crowdedAmbientSampleInterval = ADVANCED.ambientEffectSampleInterval;
        }
        // Keeps the adaptive range non-empty by lowering the minimum, for example min 15 with max
        // 6 becomes min 6, max 6.
        if (ADVANCED.adaptiveIntervalMin > ADVANCED.adaptiveIntervalMax) {
            ADVANCED.adaptiveIntervalMin = ADVANCED.adaptiveIntervalMax;
        }
    }

    /**
     * Refreshes the HAS_ flags from Fabric's loaded-mod list by mod id; the result depends only on
     * what is installed, not on any setting.
     */
    private static void detectInstalledOptimizationMods() {
        HAS_SODIUM = FabricLoader.getInstance().isModLoaded("sodium");
        HAS_LITHIUM = FabricLoader.getInstance().isModLoaded("lithium");
        HAS_KRYPTON = FabricLoader.getInstance().isModLoaded("krypton");
        // Either of two mod ids counts, so HAS_IRIS is true if at least one of them is loaded.
        HAS_IRIS = FabricLoader.getInstance().isModLoaded("iris") || FabricLoader.getInstance().isModLoaded("oculus");
        HAS_ENTITY_CULLING = FabricLoader.getInstance().isModLoaded("entityculling");
        HAS_FERRITECORE = FabricLoader.getInstance().isModLoaded("ferritecore");
        LOGGER.info("Detected optimization mods | sodium={} lithium={} iris={} krypton={} entityculling={} ferritecore={}",
            HAS_SODIUM, HAS_LITHIUM, HAS_IRIS, HAS_KRYPTON, HAS_ENTITY_CULLING, HAS_FERRITECORE);
    }

    /**
     * Runs after any preset in applyRuntimeSettings, so its overrides win over preset values; it
     * only forces feature switches on or off and lowers numbers, and nothing in this file turns a
     * switch back on afterwards.
     */
    private static void applyCompatibilityAdjustments() {
        if (!ADVANCED.compatibilityGuardEnabled) return;
        // Each deferral needs both the matching HAS_ flag and its prefer-external setting; with
        // either one false, the feature keeps its configured state.
        if (HAS_KRYPTON && ADVANCED.preferExternalNetworkOptimizers) {
            PACKET_OPTIMIZATION.enabled = false;
        }
        if (HAS_LITHIUM && ADVANCED.preferExternalAiOptimizers) {
            ENTITY_AI_BATCHING.enabled = false;
            AI_DISTANCE_THROTTLING.enabled = false;
        }
        if (HAS_FERRITECORE && ADVANCED.preferExternalMemoryOptimizers) {
            MEMORY_DEDUPLICATION.enabled = false;
        }
        // Applies to every profile except CUSTOM, turning on the render and particle switches and
        // turning off the packet, block update and entity AI switches, whatever the file says.
        if (ADVANCED.multiplayerClientFocusEnabled && !ADVANCED.optimizationProfile.equals("CUSTOM")) {
            RENDER_PIPELINE_OPTIMIZATION.enabled = true;
            PARTICLE_CULLING.enabled = true;
            PACKET_OPTIMIZATION.enabled = false;
            BLOCK_UPDATE_OPTIMIZATION.enabled = false;
            ENTITY_AI_BATCHING.enabled = false;
            ADVANCED.crowdedClientAdaptiveEnabled = true;
            // Narrows the ambient interval to 1..2 and the crowded one to 2..4; under ULTRA_MP,
            // ambient 3 becomes 2 and crowded 4 stays 4, while a crowded value of 1 would be
            // raised to 2.
            ADVANCED.ambientEffectSampleInterval = Math.max(1, Math.min(ADVANCED.ambientEffectSampleInterval, 2));
            ADVANCED.crowdedAmbientSampleInterval = Math.max(2, Math.min(ADVANCED.crowdedAmbientSampleInterval, 4));
            // Only lowers the threshold: the CLIENT preset's 24 stays 24, while a file value of 50
            // under a non-CUSTOM profile becomes 30.
            ADVANCED.renderSpikeFrameMs = Math.min(ADVANCED.renderSpikeFrameMs, 30);
        }
        // Caps three budgets for all non-CUSTOM profiles, so AGGRESSIVE's preset 16000 event
        // budget becomes 7500, its 1536 in-flight tasks become 640 and its 1800 particle spawns
        // become 900.
        if (!ADVANCED.optimizationProfile.equals("CUSTOM")) {
            ADVANCED.eventPostBudgetPerTick = Math.min(ADVANCED.eventPostBudgetPerTick, 7500);
            ADVANCED.maxAsyncInflightTasks = Math.min(ADVANCED.maxAsyncInflightTasks, 640);
            ADVANCED.particleMaxSpawnsPerTick = Math.min(ADVANCED.particleMaxSpawnsPerTick, 900);
        }
    }

    /**
     * Only rewrites ADVANCED fields and clamps them; a caller using this directly must still call
     * applyRuntimeSettings (or save) before the singletons see the new values.
     */
    public static void applyProfilePreset(OptimizationProfile profile) {
        switch (profile) {
            // Preset values are all within sanitizeAdvanced's ranges, so the closing sanitize call
            // leaves them as set; setting multiplayerClientFocusEnabled true here turns on the
            // forced feature switches in applyCompatibilityAdjustments.
            case CLIENT -> {
                ADVANCED.worldTickSampleInterval = 2;
                ADVANCED.entityAiSampleInterval = 3;
                ADVANCED.packetSampleInterval = 2;
                ADVANCED.particleCullDistanceBlocks = 44;
                ADVANCED.particleMaxSpawnsPerTick = 680;
                ADVANCED.crowdedClientAdaptiveEnabled = true;
                ADVANCED.crowdedPlayerThreshold = 36;
                ADVANCED.crowdedEntityThreshold = 200;
                ADVANCED.crowdedAsyncInflightCap = 240;
                ADVANCED.crowdedParticleBudgetCap = 480;
                ADVANCED.renderSpikeFrameMs = 24;
                ADVANCED.ambientEffectSampleInterval = 2;
                ADVANCED.crowdedAmbientSampleInterval = 4;
                ADVANCED.maxAsyncInflightTasks = 288;
                ADVANCED.dedupeCacheLimit = 65_536;
                ADVANCED.dedupeMaintenanceIntervalTicks = 1_000;
                ADVANCED.eventPostBudgetPerTick = 5_200;
                ADVANCED.statsLogIntervalSeconds = 60;
                ADVANCED.asyncBatchChunkSize = 72;
                ADVANCED.adaptiveTuningEnabled = true;
                ADVANCED.adaptiveTuneIntervalTicks = 120;
                ADVANCED.adaptiveDropThreshold = 16;
                ADVANCED.adaptiveIntervalMin = 1;
                ADVANCED.adaptiveIntervalMax = 8;
                ADVANCED.multiplayerClientFocusEnabled = true;
            }
            case ULTRA_MP -> {
                ADVANCED.worldTickSampleInterval = 2;
                ADVANCED.entityAiSampleInterval = 3;
                ADVANCED.packetSampleInterval = 2;
                ADVANCED.particleCullDistanceBlocks = 40;
                ADVANCED.particleMaxSpawnsPerTick = 460;
                ADVANCED.crowdedClientAdaptiveEnabled = true;
                ADVANCED.crowdedPlayerThreshold = 24;
                ADVANCED.crowdedEntityThreshold = 160;
                ADVANCED.crowdedAsyncInflightCap = 196;
                ADVANCED.crowdedParticleBudgetCap = 360;
                ADVANCED.renderSpikeFrameMs = 22;
                ADVANCED.ambientEffectSampleInterval = 3;
                ADVANCED.crowdedAmbientSampleInterval = 4;
                ADVANCED.maxAsyncInflightTasks = 224;
                ADVANCED.dedupeCacheLimit = 65_536;
                ADVANCED.dedupeMaintenanceIntervalTicks = 1_200;
                ADVANCED.eventPostBudgetPerTick = 4_800;
                ADVANCED.statsLogIntervalSeconds = 45;
                ADVANCED.asyncBatchChunkSize = 64;
                ADVANCED.adaptiveTuningEnabled = true;
                ADVANCED.adaptiveTuneIntervalTicks = 100;
                ADVANCED.adaptiveDropThreshold = 14;
                ADVANCED.adaptiveIntervalMin = 1;
                ADVANCED.adaptiveIntervalMax = 6;
                ADVANCED.multiplayerClientFocusEnabled = true;
            }
            // SAFE is the one preset with an adaptive minimum of 2, so adaptive tuning can never
            // go below a 2-tick interval under it.
            case SAFE -> {
                ADVANCED.worldTickSampleInterval = 4;
                ADVANCED.entityAiSampleInterval = 4;
                ADVANCED.packetSampleInterval = 4;
                ADVANCED.particleCullDistanceBlocks = 64;
                ADVANCED.particleMaxSpawnsPerTick = 700;
                ADVANCED.crowdedClientAdaptiveEnabled = true;
                ADVANCED.crowdedPlayerThreshold = 35;
                ADVANCED.crowdedEntityThreshold = 220;
                ADVANCED.crowdedAsyncInflightCap = 256;
                ADVANCED.crowdedParticleBudgetCap = 560;
                ADVANCED.renderSpikeFrameMs = 26;
                ADVANCED.ambientEffectSampleInterval = 2;
                ADVANCED.crowdedAmbientSampleInterval = 4;
                ADVANCED.maxAsyncInflightTasks = 256;
                ADVANCED.dedupeCacheLimit = 32_768;
                ADVANCED.dedupeMaintenanceIntervalTicks = 2_000;
                ADVANCED.eventPostBudgetPerTick = 3_000;
                ADVANCED.statsLogIntervalSeconds = 120;
                ADVANCED.asyncBatchChunkSize = 64;
                ADVANCED.adaptiveTuningEnabled = true;
                ADVANCED.adaptiveTuneIntervalTicks = 260;
                ADVANCED.adaptiveDropThreshold = 20;
                ADVANCED.adaptiveIntervalMin = 2;
                ADVANCED.adaptiveIntervalMax = 12;
                ADVANCED.multiplayerClientFocusEnabled = false;
            }
            case BALANCED -> {
                ADVANCED.worldTickSampleInterval = 2;
                ADVANCED.entityAiSampleInterval = 2;
                ADVANCED.packetSampleInterval = 2;
                ADVANCED.particleCullDistanceBlocks = 60;
                ADVANCED.particleMaxSpawnsPerTick = 1000;
                ADVANCED.crowdedClientAdaptiveEnabled = true;
                ADVANCED.crowdedPlayerThreshold = 55;
                ADVANCED.crowdedEntityThreshold = 320;
                ADVANCED.crowdedAsyncInflightCap = 360;
                ADVANCED.crowdedParticleBudgetCap = 840;
                ADVANCED.renderSpikeFrameMs = 32;
                ADVANCED.ambientEffectSampleInterval = 2;
                ADVANCED.crowdedAmbientSampleInterval = 3;
                ADVANCED.maxAsyncInflightTasks = 384;
                ADVANCED.dedupeCacheLimit = 65_536;
                ADVANCED.dedupeMaintenanceIntervalTicks = 1_000;
                ADVANCED.eventPostBudgetPerTick = 6_000;
                ADVANCED.statsLogIntervalSeconds = 60;
                ADVANCED.asyncBatchChunkSize = 96;
                ADVANCED.adaptiveTuningEnabled = true;
                ADVANCED.adaptiveTuneIntervalTicks = 180;
                ADVANCED.adaptiveDropThreshold = 28;
                ADVANCED.adaptiveIntervalMin = 1;
                ADVANCED.adaptiveIntervalMax = 8;
                ADVANCED.multiplayerClientFocusEnabled = false;
            }
            // Several of these values exceed the caps applyCompatibilityAdjustments imposes on
            // non-CUSTOM profiles, so through applyRuntimeSettings the in-flight, event and
            // particle budgets end up lower than set here.
            case AGGRESSIVE -> {
                ADVANCED.worldTickSampleInterval = 1;
                ADVANCED.entityAiSampleInterval = 1;
                ADVANCED.packetSampleInterval = 1;
                ADVANCED.particleCullDistanceBlocks = 72;
                ADVANCED.particleMaxSpawnsPerTick = 1800;
                ADVANCED.crowdedClientAdaptiveEnabled = true;
                ADVANCED.crowdedPlayerThreshold = 75;
                ADVANCED.crowdedEntityThreshold = 480;
                ADVANCED.crowdedAsyncInflightCap = 640;
                ADVANCED.crowdedParticleBudgetCap = 1200;
                ADVANCED.renderSpikeFrameMs = 36;
                ADVANCED.ambientEffectSampleInterval = 1;
                ADVANCED.crowdedAmbientSampleInterval = 2;
                ADVANCED.maxAsyncInflightTasks = 1536;
                ADVANCED.dedupeCacheLimit = 131_072;
                ADVANCED.dedupeMaintenanceIntervalTicks = 600;
                ADVANCED.eventPostBudgetPerTick = 16_000;
                ADVANCED.statsLogIntervalSeconds = 30;
                ADVANCED.asyncBatchChunkSize = 192;
                ADVANCED.adaptiveTuningEnabled = true;
                ADVANCED.adaptiveTuneIntervalTicks = 120;
                ADVANCED.adaptiveDropThreshold = 80;
                ADVANCED.adaptiveIntervalMin = 1;
                ADVANCED.adaptiveIntervalMax = 8;
                ADVANCED.multiplayerClientFocusEnabled = false;
            }
            // CUSTOM lands here and keeps every existing value; only the profile name and the
            // clamping below still apply.
            default -> {
            }
        }
        // Stamps the canonical enum name so the saved file and the later "CUSTOM" comparison both
        // see the exact constant.
        ADVANCED.optimizationProfile = profile.name();
        sanitizeAdvanced();
    }

    /**
     * Assumes min ≤ max; with that, the result is always within [min, max], for example
     * clamp(5000, 64, 4096) returns 4096.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Order matters: detection first so the HAS_ flags are current, then the preset, then the
     * compatibility overrides so they win over the preset, then clamping, and only then the push
     * into the singletons.
     */
    public static void applyRuntimeSettings() {
        detectInstalledOptimizationMods();
        // With auto-apply on, any field a preset sets is reset every time this runs, so edits to
        // those fields survive only under CUSTOM or with autoApplyProfile false.
        if (ADVANCED.autoApplyProfile) {
            OptimizationProfile profile = OptimizationProfile.fromString(ADVANCED.optimizationProfile);
            if (profile != OptimizationProfile.CUSTOM) {
                applyProfilePreset(profile);
            }
        }
        applyCompatibilityAdjustments();
        // Clamps again after the compatibility step so the values handed to the singletons below
        // are guaranteed in range and the ambient and adaptive orderings still hold.
        sanitizeAdvanced();
        // The four setters receive values only from this method; any direct change to ADVANCED has
        // no runtime effect until this runs again.
        MemoryDeduplicator.getInstance().setMaxCacheSize(ADVANCED.dedupeCacheLimit);
        AsyncTaskManager.getInstance().setMaxInflightTasks(ADVANCED.maxAsyncInflightTasks);
        AsyncTaskManager.getInstance().setBatchChunkSize(ADVANCED.asyncBatchChunkSize);
        OptimizationEventBus.getInstance().setEventBudgetPerTick(ADVANCED.eventPostBudgetPerTick);
    }

    /**
     * Writes a file with every section present and set to its defaults; called only when the file
     * does not exist, so an existing file is never overwritten here.
     */
    private static void createDefaultConfig(Path configPath) throws IOException {
        ConfigRoot defaultConfig = new ConfigRoot();
        defaultConfig.world_tick_optimization = new FeatureConfig();
        defaultConfig.memory_deduplication = new FeatureConfig();
        defaultConfig.packet_optimization = new FeatureConfig();
        defaultConfig.render_pipeline_optimization = new FeatureConfig();
        defaultConfig.particle_culling = new FeatureConfig();
        defaultConfig.block_update_optimization = new FeatureConfig();
        defaultConfig.entity_ai_batching = new FeatureConfig();
        defaultConfig.particle_batching_ticking = new FeatureConfig();
        defaultConfig.ai_distance_throttling = new FeatureConfig();
        defaultConfig.fast_collision_broadphase = new FeatureConfig();
        defaultConfig.fluid_update_optimization = new FeatureConfig();
        defaultConfig.advanced_settings = new AdvancedSettings();

        String json = gson.toJson(defaultConfig);
        Files.createDirectories(configPath.getParent());
        Files.writeString(configPath, json, StandardCharsets.UTF_8);
    }

    /**
     * The on-disk layout: one object per feature plus advanced_settings, with JSON keys matching
     * the field names; save and load map each field to its static counterpart by hand, so adding a
     * section means touching save, load, createDefaultConfig and this class.
     */
    public static class ConfigRoot {
        @SerializedName("world_tick_optimization")
        public FeatureConfig world_tick_optimization = new FeatureConfig();
        @SerializedName("memory_deduplication")
        public FeatureConfig memory_deduplication = new FeatureConfig();
        @SerializedName("packet_optimization")
        public FeatureConfig packet_optimization = new FeatureConfig();
        @SerializedName("render_pipeline_optimization")
        public FeatureConfig render_pipeline_optimization = new FeatureConfig();
        @SerializedName("particle_culling")
        public FeatureConfig particle_culling = new FeatureConfig();
        @SerializedName("block_update_optimization")
        public FeatureConfig block_update_optimization = new FeatureConfig();
        @SerializedName("entity_ai_batching")
        public FeatureConfig entity_ai_batching = new FeatureConfig();
        @SerializedName("particle_batching_ticking")
        public FeatureConfig particle_batching_ticking = new FeatureConfig();
        @SerializedName("ai_distance_throttling")
        public FeatureConfig ai_distance_throttling = new FeatureConfig();
        @SerializedName("fast_collision_broadphase")
        public FeatureConfig fast_collision_broadphase = new FeatureConfig();
        @SerializedName("fluid_update_optimization")
        public FeatureConfig fluid_update_optimization = new FeatureConfig();
        @SerializedName("advanced_settings")
        public AdvancedSettings advanced_settings = new AdvancedSettings();
    }
}

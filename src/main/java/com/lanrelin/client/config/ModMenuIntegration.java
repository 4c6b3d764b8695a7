/*
 * Registers a Mod Menu config screen and implements it as a tabbed, scrollable editor over the
 * optimizer settings in AleskoniuConfig. On open, the screen reads the persisted config into a
 * DraftConfig called draft and copies it into baseline. Each button then edits only the draft, and
 * dirty state comes from comparing draft with baseline. Rows for the active section are rebuilt
 * after every click, so control labels, reset buttons and captured baseline values stay current.
 * Done normalizes the draft, writes it into the runtime statics, saves, reloads from the persisted
 * config and returns to the parent screen. Cancel, and the close override, return to the parent
 * without writing anything.
 */
package com.lanrelin.client.config;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.optimization.memory.MemoryDeduplicator;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Entry point for the Mod Menu API; it only supplies the factory that builds the settings screen,
 * and the annotation keeps it to the client environment.
 */
@Environment(EnvType.CLIENT)
public class ModMenuIntegration implements ModMenuApi {

    /**
     * The constructor reference matches the factory's single-argument shape, so Mod Menu passes
     * the screen to return to as the parent argument.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return AleskoniuConfigScreen::new;
    }

    /**
     * The settings editor screen. It owns the draft and baseline copies, the row list for the
     * active section and the navigation layout that both the rebuild and render methods read.
     */
    @Environment(EnvType.CLIENT)
    public static class AleskoniuConfigScreen extends class_437 {

        /**
         * The declaration order is the tab order: SECTION_ORDER is built from values(), and
         * navTabs stores each ordinal to map a tab back to its section.
         */
        @Environment(EnvType.CLIENT)
        private enum Section {
            PROFILES,
            GENERAL,
            RENDERING,
            ADAPTIVE,
            LIMITS,
            TOOLS
        }

        /**
         * Decides which row controls exist: TOGGLE and CYCLE rows can get a reset button, while
         * ACTION rows never do (see canReset).
         */
        @Environment(EnvType.CLIENT)
        private enum RowType {
            TOGGLE,
            CYCLE,
            ACTION
        }

        /**
         * One line of the settings list, bundling its display text, click and reset behaviour and
         * dirty tests as closures over the screen's draft.
         */
        @Environment(EnvType.CLIENT)
        private static class Row {
            final String label;
            /**
             * Called on each rebuild to make the button text, so the text follows the draft's
             * current value rather than a value captured when the row was built.
             */
            final Supplier<class_2561> valueSupplier;
            /**
             * Runs before the screen rebuilds its widgets; for editable rows it changes the draft
             * and then calls recomputeDirty.
             */
            final Runnable onClick;
            /**
             * Null for action rows, which is one of the conditions canReset checks before a reset
             * button is added.
             */
            final Runnable onReset;
            /**
             * True when the row's current draft value differs from the baseline captured when the
             * row was built; it drives the amber marker and the modified count.
             */
            final BooleanSupplier dirtySupplier;
            /**
             * True when the current value differs from the reset target; the reset button is
             * greyed out when this is false.
             */
            final BooleanSupplier resettableSupplier;
            final class_2561 tooltip;
            final RowType type;
            /**
             * Screen y of the row's top edge. It is set by the rebuild only for rows inside the
             * visible window, and render reads it for hit-testing and drawing.
             */
            int y;

            Row(String label, Supplier<class_2561> valueSupplier, Runnable onClick, Runnable onReset,
                BooleanSupplier dirtySupplier, BooleanSupplier resettableSupplier, class_2561 tooltip, RowType type) {
                this.label = label;
                this.valueSupplier = valueSupplier;
                this.onClick = onClick;
                this.onReset = onReset;
                this.dirtySupplier = dirtySupplier;
                this.resettableSupplier = resettableSupplier;
                this.tooltip = tooltip;
                this.type = type;
            }

            /**
             * A reset button is built only for non-action rows that have both a reset action and a
             * resettable test.
             */
            boolean canReset() { return onReset != null && type != RowType.ACTION && resettableSupplier != null; }
            /**
             * A missing dirty test counts as not modified rather than throwing.
             */
            boolean isDirty() { return dirtySupplier != null && dirtySupplier.getAsBoolean(); }
            /**
             * Checking canReset first guards against a null resettableSupplier before it is
             * called.
             */
            boolean isResettable() { return canReset() && resettableSupplier.getAsBoolean(); }

            /**
             * Evaluated fresh each time the button is built; for example, a toggle row whose draft
             * value has just flipped returns the other label on the next rebuild.
             */
            class_2561 currentControlLabel() {
                return valueSupplier.get();
            }
        }

        /**
         * Mutable snapshot of every editable setting, detached from the runtime statics. It can be
         * copied, compared, loaded from the persisted config and pushed to the runtime config. A
         * field added here must also be added to copy, sameAs, sameAsIgnoringProfile, both loaders
         * and applyToRuntimeConfig, or it will be lost or ignored.
         */
        @Environment(EnvType.CLIENT)
        private static class DraftConfig {
            /**
             * Kept as an enum name string so it can hold CUSTOM and be shown directly; it is
             * turned back into an enum only when the Apply Selected Profile action calls
             * OptimizationProfile.fromString.
             */
            String optimizationProfile;
            boolean autoApplyProfile;
            boolean worldTickEnabled;
            boolean renderPipelineEnabled;
            boolean particleCullingEnabled;
            boolean memoryDedupEnabled;
            boolean packetEnabled;
            boolean blockUpdateEnabled;
            boolean entityAiEnabled;

            /**
             * The integer settings from here on are bounded only by normalize(); the cycle rows
             * offer a subset of each range.
             */
            int worldTickInterval;
            int entityAiInterval;
            int packetInterval;
            int particleCullDistanceBlocks;
            int particleMaxSpawnsPerTick;
            int ambientEffectSampleInterval;
            boolean crowdedClientAdaptiveEnabled;
            int crowdedPlayerThreshold;
            int crowdedEntityThreshold;
            int crowdedAsyncInflightCap;
            int crowdedParticleBudgetCap;
            int crowdedAmbientSampleInterval;
            int renderSpikeFrameMs;
            int maxAsyncInflight;
            int dedupeCacheLimit;
            int dedupeMaintenanceTicks;
            int eventBudgetPerTick;
            int statsLogIntervalSec;
            int asyncBatchChunk;
            boolean adaptiveTuning;
            int adaptiveTuneIntervalTicks;
            int adaptiveDropThreshold;
            int adaptiveIntervalMin;
            int adaptiveIntervalMax;
            boolean multiplayerClientFocusEnabled;
            boolean compatibilityGuardEnabled;

            /**
             * Reset target for rows whose labels the recommended* lookups know. It is the CLIENT
             * preset with the listed feature toggles, so packetEnabled is the only feature toggle
             * that starts off.
             */
            static DraftConfig recommendedConfig() {
                DraftConfig d = new DraftConfig();
                d.autoApplyProfile = true;
                d.worldTickEnabled = true;
                d.renderPipelineEnabled = true;
                d.particleCullingEnabled = true;
                d.memoryDedupEnabled = true;
                d.packetEnabled = false;
                d.blockUpdateEnabled = true;
                d.entityAiEnabled = true;
                // Fills every tuning value and also sets optimizationProfile to "CLIENT", which is
                // how the profile row's reset target is derived.
                d.applyProfilePreset(AleskoniuConfig.OptimizationProfile.CLIENT);
                d.compatibilityGuardEnabled = true;
                return d;
            }

            /**
             * Field-by-field copy used to split baseline from draft, so edits to one never show
             * through the other.
             */
            DraftConfig copy() {
                DraftConfig d = new DraftConfig();
                d.optimizationProfile = optimizationProfile;
                d.autoApplyProfile = autoApplyProfile;
                d.worldTickEnabled = worldTickEnabled;
                d.renderPipelineEnabled = renderPipelineEnabled;
                d.particleCullingEnabled = particleCullingEnabled;
                d.memoryDedupEnabled = memoryDedupEnabled;
                d.packetEnabled = packetEnabled;
                d.blockUpdateEnabled = blockUpdateEnabled;
                d.entityAiEnabled = entityAiEnabled;
                d.worldTickInterval = worldTickInterval;
                d.entityAiInterval = entityAiInterval;
                d.packetInterval = packetInterval;
                d.particleCullDistanceBlocks = particleCullDistanceBlocks;
                d.particleMaxSpawnsPerTick = particleMaxSpawnsPerTick;
                d.ambientEffectSampleInterval = ambientEffectSampleInterval;
                d.crowdedClientAdaptiveEnabled = crowdedClientAdaptiveEnabled;
                d.crowdedPlayerThreshold = crowdedPlayerThreshold;
                d.crowdedEntityThreshold = crowdedEntityThreshold;
                d.crowdedAsyncInflightCap = crowdedAsyncInflightCap;
                d.crowdedParticleBudgetCap = crowdedParticleBudgetCap;
                d.crowdedAmbientSampleInterval = crowdedAmbientSampleInterval;
                d.renderSpikeFrameMs = renderSpikeFrameMs;
                d.maxAsyncInflight = maxAsyncInflight;
                d.dedupeCacheLimit = dedupeCacheLimit;
                d.dedupeMaintenanceTicks = dedupeMaintenanceTicks;
                d.eventBudgetPerTick = eventBudgetPerTick;
                d.statsLogIntervalSec = statsLogIntervalSec;
                d.asyncBatchChunk = asyncBatchChunk;
                d.adaptiveTuning = adaptiveTuning;
                d.adaptiveTuneIntervalTicks = adaptiveTuneIntervalTicks;
                d.adaptiveDropThreshold = adaptiveDropThreshold;
                d.adaptiveIntervalMin = adaptiveIntervalMin;
                d.adaptiveIntervalMax = adaptiveIntervalMax;
                d.multiplayerClientFocusEnabled = multiplayerClientFocusEnabled;
                d.compatibilityGuardEnabled = compatibilityGuardEnabled;
                return d;
            }

            /**
             * Full equality used for the dirty flag; the profile name is compared with equals on
             * this draft's string, so this draft's optimizationProfile must be non-null.
             */
            boolean sameAs(DraftConfig o) {
                if (o == null) return false;
                return optimizationProfile.equals(o.optimizationProfile)
                    && autoApplyProfile == o.autoApplyProfile
                    && worldTickEnabled == o.worldTickEnabled
                    && renderPipelineEnabled == o.renderPipelineEnabled
                    && particleCullingEnabled == o.particleCullingEnabled
                    && memoryDedupEnabled == o.memoryDedupEnabled
                    && packetEnabled == o.packetEnabled
                    && blockUpdateEnabled == o.blockUpdateEnabled
                    && entityAiEnabled == o.entityAiEnabled
                    && worldTickInterval == o.worldTickInterval
                    && entityAiInterval == o.entityAiInterval
                    && packetInterval == o.packetInterval
                    && particleCullDistanceBlocks == o.particleCullDistanceBlocks
                    && particleMaxSpawnsPerTick == o.particleMaxSpawnsPerTick
                    && ambientEffectSampleInterval == o.ambientEffectSampleInterval
                    && crowdedClientAdaptiveEnabled == o.crowdedClientAdaptiveEnabled
                    && crowdedPlayerThreshold == o.crowdedPlayerThreshold
                    && crowdedEntityThreshold == o.crowdedEntityThreshold
                    && crowdedAsyncInflightCap == o.crowdedAsyncInflightCap
                    && crowdedParticleBudgetCap == o.crowdedParticleBudgetCap
                    && crowdedAmbientSampleInterval == o.crowdedAmbientSampleInterval
                    && renderSpikeFrameMs == o.renderSpikeFrameMs
                    && maxAsyncInflight == o.maxAsyncInflight
                    && dedupeCacheLimit == o.dedupeCacheLimit
                    && dedupeMaintenanceTicks == o.dedupeMaintenanceTicks
                    && eventBudgetPerTick == o.eventBudgetPerTick
                    && statsLogIntervalSec == o.statsLogIntervalSec
                    && asyncBatchChunk == o.asyncBatchChunk
                    && adaptiveTuning == o.adaptiveTuning
                    && adaptiveTuneIntervalTicks == o.adaptiveTuneIntervalTicks
                    && adaptiveDropThreshold == o.adaptiveDropThreshold
                    && adaptiveIntervalMin == o.adaptiveIntervalMin
                    && adaptiveIntervalMax == o.adaptiveIntervalMax
                    && multiplayerClientFocusEnabled == o.multiplayerClientFocusEnabled
                    && compatibilityGuardEnabled == o.compatibilityGuardEnabled;
            }

            /**
             * Same comparison minus the profile name, letting recomputeDirty detect a draft that
             * differs from the baseline only by the CUSTOM tag.
             */
            boolean sameAsIgnoringProfile(DraftConfig o) {
                if (o == null) return false;
                return autoApplyProfile == o.autoApplyProfile
                    && worldTickEnabled == o.worldTickEnabled
                    && renderPipelineEnabled == o.renderPipelineEnabled
                    && particleCullingEnabled == o.particleCullingEnabled
                    && memoryDedupEnabled == o.memoryDedupEnabled
                    && packetEnabled == o.packetEnabled
                    && blockUpdateEnabled == o.blockUpdateEnabled
                    && entityAiEnabled == o.entityAiEnabled
                    && worldTickInterval == o.worldTickInterval
                    && entityAiInterval == o.entityAiInterval
                    && packetInterval == o.packetInterval
                    && particleCullDistanceBlocks == o.particleCullDistanceBlocks
                    && particleMaxSpawnsPerTick == o.particleMaxSpawnsPerTick
                    && ambientEffectSampleInterval == o.ambientEffectSampleInterval
                    && crowdedClientAdaptiveEnabled == o.crowdedClientAdaptiveEnabled
                    && crowdedPlayerThreshold == o.crowdedPlayerThreshold
                    && crowdedEntityThreshold == o.crowdedEntityThreshold
                    && crowdedAsyncInflightCap == o.crowdedAsyncInflightCap
                    && crowdedParticleBudgetCap == o.crowdedParticleBudgetCap
                    && crowdedAmbientSampleInterval == o.crowdedAmbientSampleInterval
                    && renderSpikeFrameMs == o.renderSpikeFrameMs
                    && maxAsyncInflight == o.maxAsyncInflight
                    && dedupeCacheLimit == o.dedupeCacheLimit
                    && dedupeMaintenanceTicks == o.dedupeMaintenanceTicks
                    && eventBudgetPerTick == o.eventBudgetPerTick
                    && statsLogIntervalSec == o.statsLogIntervalSec
                    && asyncBatchChunk == o.asyncBatchChunk
                    && adaptiveTuning == o.adaptiveTuning
                    && adaptiveTuneIntervalTicks == o.adaptiveTuneIntervalTicks
                    && adaptiveDropThreshold == o.adaptiveDropThreshold
                    && adaptiveIntervalMin == o.adaptiveIntervalMin
                    && adaptiveIntervalMax == o.adaptiveIntervalMax
                    && multiplayerClientFocusEnabled == o.multiplayerClientFocusEnabled
                    && compatibilityGuardEnabled == o.compatibilityGuardEnabled;
            }

            /**
             * Reads the live runtime statics instead of the saved file and, unlike fromConfigRoot,
             * does not normalize the result.
             */
            static DraftConfig fromCurrentConfig() {
                DraftConfig d = new DraftConfig();
                d.optimizationProfile = AleskoniuConfig.ADVANCED.optimizationProfile;
                d.autoApplyProfile = AleskoniuConfig.ADVANCED.autoApplyProfile;

                d.worldTickEnabled = AleskoniuConfig.WORLD_TICK_OPTIMIZATION.enabled;
                d.renderPipelineEnabled = AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled;
                d.particleCullingEnabled = AleskoniuConfig.PARTICLE_CULLING.enabled;
                d.memoryDedupEnabled = AleskoniuConfig.MEMORY_DEDUPLICATION.enabled;
                d.packetEnabled = AleskoniuConfig.PACKET_OPTIMIZATION.enabled;
                d.blockUpdateEnabled = AleskoniuConfig.BLOCK_UPDATE_OPTIMIZATION.enabled;
                d.entityAiEnabled = AleskoniuConfig.ENTITY_AI_BATCHING.enabled;

                d.worldTickInterval = AleskoniuConfig.ADVANCED.worldTickSampleInterval;
                d.entityAiInterval = AleskoniuConfig.ADVANCED.entityAiSampleInterval;
                d.packetInterval = AleskoniuConfig.ADVANCED.packetSampleInterval;
                d.particleCullDistanceBlocks = AleskoniuConfig.ADVANCED.particleCullDistanceBlocks;
                d.particleMaxSpawnsPerTick = AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick;
                d.ambientEffectSampleInterval = AleskoniuConfig.ADVANCED.ambientEffectSampleInterval;
                d.crowdedClientAdaptiveEnabled = AleskoniuConfig.ADVANCED.crowdedClientAdaptiveEnabled;
                d.crowdedPlayerThreshold = AleskoniuConfig.ADVANCED.crowdedPlayerThreshold;
                d.crowdedEntityThreshold = AleskoniuConfig.ADVANCED.crowdedEntityThreshold;
                d.crowdedAsyncInflightCap = AleskoniuConfig.ADVANCED.crowdedAsyncInflightCap;
                d.crowdedParticleBudgetCap = AleskoniuConfig.ADVANCED.crowdedParticleBudgetCap;
                d.crowdedAmbientSampleInterval = AleskoniuConfig.ADVANCED.crowdedAmbientSampleInterval;
                d.renderSpikeFrameMs = AleskoniuConfig.ADVANCED.renderSpikeFrameMs;
                d.maxAsyncInflight = AleskoniuConfig.ADVANCED.maxAsyncInflightTasks;
                d.dedupeCacheLimit = AleskoniuConfig.ADVANCED.dedupeCacheLimit;
                d.dedupeMaintenanceTicks = AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks;
                d.eventBudgetPerTick = AleskoniuConfig.ADVANCED.eventPostBudgetPerTick;
                d.statsLogIntervalSec = AleskoniuConfig.ADVANCED.statsLogIntervalSeconds;
                d.asyncBatchChunk = AleskoniuConfig.ADVANCED.asyncBatchChunkSize;
                d.adaptiveTuning = AleskoniuConfig.ADVANCED.adaptiveTuningEnabled;
                d.adaptiveTuneIntervalTicks = AleskoniuConfig.ADVANCED.adaptiveTuneIntervalTicks;
                d.adaptiveDropThreshold = AleskoniuConfig.ADVANCED.adaptiveDropThreshold;
                d.adaptiveIntervalMin = AleskoniuConfig.ADVANCED.adaptiveIntervalMin;
                d.adaptiveIntervalMax = AleskoniuConfig.ADVANCED.adaptiveIntervalMax;
                d.multiplayerClientFocusEnabled = AleskoniuConfig.ADVANCED.multiplayerClientFocusEnabled;
                d.compatibilityGuardEnabled = AleskoniuConfig.ADVANCED.compatibilityGuardEnabled;
                return d;
            }

            /**
             * The screen's loaders go through here, so the editor always starts from the persisted
             * settings rather than from runtime values changed elsewhere.
             */
            static DraftConfig fromPersistedConfig() {
                return fromConfigRoot(AleskoniuConfig.readPersistedConfig());
            }

            /**
             * Builds a normalized draft from a parsed config tree, substituting freshly
             * constructed defaults for any missing part.
             */
            static DraftConfig fromConfigRoot(AleskoniuConfig.ConfigRoot root) {
                DraftConfig d = new DraftConfig();
                // A null root, such as a missing or unreadable file, is treated as an empty
                // default root so the null checks below stay simple.
                AleskoniuConfig.ConfigRoot safeRoot = root != null ? root : new AleskoniuConfig.ConfigRoot();

                // Each feature section falls back to a default FeatureConfig on its own, so one
                // missing section does not discard the others that were read.
                AleskoniuConfig.FeatureConfig worldTick = safeRoot.world_tick_optimization != null
                    ? safeRoot.world_tick_optimization
                    : new AleskoniuConfig.FeatureConfig();
                AleskoniuConfig.FeatureConfig renderPipeline = safeRoot.render_pipeline_optimization != null
                    ? safeRoot.render_pipeline_optimization
                    : new AleskoniuConfig.FeatureConfig();
                AleskoniuConfig.FeatureConfig particleCulling = safeRoot.particle_culling != null
                    ? safeRoot.particle_culling
                    : new AleskoniuConfig.FeatureConfig();
                AleskoniuConfig.FeatureConfig memoryDedup = safeRoot.memory_deduplication != null
                    ? safeRoot.memory_deduplication
                    : new AleskoniuConfig.FeatureConfig();
                AleskoniuConfig.FeatureConfig packet = safeRoot.packet_optimization != null
                    ? safeRoot.packet_optimization
                    : new AleskoniuConfig.FeatureConfig();
                AleskoniuConfig.FeatureConfig blockUpdate = safeRoot.block_update_optimization != null
                    ? safeRoot.block_update_optimization
                    : new AleskoniuConfig.FeatureConfig();
                AleskoniuConfig.FeatureConfig entityAi = safeRoot.entity_ai_batching != null
                    ? safeRoot.entity_ai_batching
                    : new AleskoniuConfig.FeatureConfig();
                AleskoniuConfig.AdvancedSettings advanced = safeRoot.advanced_settings != null
                    ? safeRoot.advanced_settings
                    : new AleskoniuConfig.AdvancedSettings();

                // The profile name is copied as stored, with no check against the known profile
                // names; an unknown name is only replaced when the profile row is clicked.
                d.optimizationProfile = advanced.optimizationProfile;
                d.autoApplyProfile = advanced.autoApplyProfile;

                d.worldTickEnabled = worldTick.enabled;
                d.renderPipelineEnabled = renderPipeline.enabled;
                d.particleCullingEnabled = particleCulling.enabled;
                d.memoryDedupEnabled = memoryDedup.enabled;
                d.packetEnabled = packet.enabled;
                d.blockUpdateEnabled = blockUpdate.enabled;
                d.entityAiEnabled = entityAi.enabled;

                d.worldTickInterval = advanced.worldTickSampleInterval;
                d.entityAiInterval = advanced.entityAiSampleInterval;
                d.packetInterval = advanced.packetSampleInterval;
                d.particleCullDistanceBlocks = advanced.particleCullDistanceBlocks;
                d.particleMaxSpawnsPerTick = advanced.particleMaxSpawnsPerTick;
                d.ambientEffectSampleInterval = advanced.ambientEffectSampleInterval;
                d.crowdedClientAdaptiveEnabled = advanced.crowdedClientAdaptiveEnabled;
                d.crowdedPlayerThreshold = advanced.crowdedPlayerThreshold;
                d.crowdedEntityThreshold = advanced.crowdedEntityThreshold;
                d.crowdedAsyncInflightCap = advanced.crowdedAsyncInflightCap;
                d.crowdedParticleBudgetCap = advanced.crowdedParticleBudgetCap;
                d.crowdedAmbientSampleInterval = advanced.crowdedAmbientSampleInterval;
                d.renderSpikeFrameMs = advanced.renderSpikeFrameMs;
                d.maxAsyncInflight = advanced.maxAsyncInflightTasks;
                d.dedupeCacheLimit = advanced.dedupeCacheLimit;
                d.dedupeMaintenanceTicks = advanced.dedupeMaintenanceIntervalTicks;
                d.eventBudgetPerTick = advanced.eventPostBudgetPerTick;
                d.statsLogIntervalSec = advanced.statsLogIntervalSeconds;
                d.asyncBatchChunk = advanced.asyncBatchChunkSize;
                d.adaptiveTuning = advanced.adaptiveTuningEnabled;
                d.adaptiveTuneIntervalTicks = advanced.adaptiveTuneIntervalTicks;
                d.adaptiveDropThreshold = advanced.adaptiveDropThreshold;
                d.adaptiveIntervalMin = advanced.adaptiveIntervalMin;
                d.adaptiveIntervalMax = advanced.adaptiveIntervalMax;
                d.multiplayerClientFocusEnabled = advanced.multiplayerClientFocusEnabled;
                d.compatibilityGuardEnabled = advanced.compatibilityGuardEnabled;
                // Clamps loaded values into the editor's ranges; for example, a stored world tick
                // interval of 0 becomes 1.
                d.normalize();
                return d;
            }

            /**
             * Overwrites every tuning value with the chosen preset but leaves the seven feature
             * on/off toggles and autoApplyProfile untouched.
             */
            void applyProfilePreset(AleskoniuConfig.OptimizationProfile profile) {
                // An enum switch throws on a null profile, so callers must pass a resolved
                // profile.
                switch (profile) {
                    // CLIENT also serves as the recommended baseline through recommendedConfig, so
                    // changing these numbers changes every reset target.
                    case CLIENT -> {
                        worldTickInterval = 2;
                        entityAiInterval = 3;
                        packetInterval = 2;
                        particleCullDistanceBlocks = 44;
                        particleMaxSpawnsPerTick = 680;
                        ambientEffectSampleInterval = 2;
                        crowdedClientAdaptiveEnabled = true;
                        crowdedPlayerThreshold = 36;
                        crowdedEntityThreshold = 200;
                        crowdedAsyncInflightCap = 240;
                        crowdedParticleBudgetCap = 480;
                        crowdedAmbientSampleInterval = 4;
                        renderSpikeFrameMs = 24;
                        maxAsyncInflight = 288;
                        dedupeCacheLimit = 65536;
                        dedupeMaintenanceTicks = 1000;
                        eventBudgetPerTick = 5200;
                        statsLogIntervalSec = 60;
                        asyncBatchChunk = 72;
                        adaptiveTuning = true;
                        adaptiveTuneIntervalTicks = 120;
                        adaptiveDropThreshold = 16;
                        adaptiveIntervalMin = 1;
                        adaptiveIntervalMax = 8;
                        multiplayerClientFocusEnabled = true;
                    }
                    // Like CLIENT, but with lower crowded thresholds and caps, a smaller particle
                    // budget and a tighter adaptive interval ceiling of 6.
                    case ULTRA_MP -> {
                        worldTickInterval = 2;
                        entityAiInterval = 3;
                        packetInterval = 2;
                        particleCullDistanceBlocks = 40;
                        particleMaxSpawnsPerTick = 460;
                        ambientEffectSampleInterval = 3;
                        crowdedClientAdaptiveEnabled = true;
                        crowdedPlayerThreshold = 24;
                        crowdedEntityThreshold = 160;
                        crowdedAsyncInflightCap = 196;
                        crowdedParticleBudgetCap = 360;
                        crowdedAmbientSampleInterval = 4;
                        renderSpikeFrameMs = 22;
                        maxAsyncInflight = 224;
                        dedupeCacheLimit = 65536;
                        dedupeMaintenanceTicks = 1200;
                        eventBudgetPerTick = 4800;
                        statsLogIntervalSec = 45;
                        asyncBatchChunk = 64;
                        adaptiveTuning = true;
                        adaptiveTuneIntervalTicks = 100;
                        adaptiveDropThreshold = 14;
                        adaptiveIntervalMin = 1;
                        adaptiveIntervalMax = 6;
                        multiplayerClientFocusEnabled = true;
                    }
                    // The only preset with intervals of 4 on all three sampling rows, and one of
                    // three that turn multiplayer client focus off.
                    case SAFE -> {
                        worldTickInterval = 4;
                        entityAiInterval = 4;
                        packetInterval = 4;
                        particleCullDistanceBlocks = 64;
                        particleMaxSpawnsPerTick = 700;
                        ambientEffectSampleInterval = 2;
                        crowdedClientAdaptiveEnabled = true;
                        crowdedPlayerThreshold = 35;
                        crowdedEntityThreshold = 220;
                        crowdedAsyncInflightCap = 256;
                        crowdedParticleBudgetCap = 560;
                        crowdedAmbientSampleInterval = 4;
                        renderSpikeFrameMs = 26;
                        maxAsyncInflight = 256;
                        dedupeCacheLimit = 32768;
                        dedupeMaintenanceTicks = 2000;
                        eventBudgetPerTick = 3000;
                        statsLogIntervalSec = 120;
                        asyncBatchChunk = 64;
                        adaptiveTuning = true;
                        adaptiveTuneIntervalTicks = 260;
                        adaptiveDropThreshold = 20;
                        adaptiveIntervalMin = 2;
                        adaptiveIntervalMax = 12;
                        multiplayerClientFocusEnabled = false;
                    }
                    case BALANCED -> {
                        worldTickInterval = 2;
                        entityAiInterval = 2;
                        packetInterval = 2;
                        particleCullDistanceBlocks = 60;
                        particleMaxSpawnsPerTick = 1000;
                        ambientEffectSampleInterval = 2;
                        crowdedClientAdaptiveEnabled = true;
                        crowdedPlayerThreshold = 55;
                        crowdedEntityThreshold = 320;
                        crowdedAsyncInflightCap = 360;
                        crowdedParticleBudgetCap = 840;
                        crowdedAmbientSampleInterval = 3;
                        renderSpikeFrameMs = 32;
                        maxAsyncInflight = 384;
                        dedupeCacheLimit = 65536;
                        dedupeMaintenanceTicks = 1000;
                        eventBudgetPerTick = 6000;
                        statsLogIntervalSec = 60;
                        asyncBatchChunk = 96;
                        adaptiveTuning = true;
                        adaptiveTuneIntervalTicks = 180;
                        adaptiveDropThreshold = 28;
                        adaptiveIntervalMin = 1;
                        adaptiveIntervalMax = 8;
                        multiplayerClientFocusEnabled = false;
                    }
                    // The preset with the largest budgets here, for example 1536 in-flight async
                    // tasks against 288 for CLIENT, and intervals of 1.
                    case AGGRESSIVE -> {
                        worldTickInterval = 1;
                        entityAiInterval = 1;
                        packetInterval = 1;
                        particleCullDistanceBlocks = 72;
                        particleMaxSpawnsPerTick = 1800;
                        ambientEffectSampleInterval = 1;
                        crowdedClientAdaptiveEnabled = true;
                        crowdedPlayerThreshold = 75;
                        crowdedEntityThreshold = 480;
                        crowdedAsyncInflightCap = 640;
                        crowdedParticleBudgetCap = 1200;
                        crowdedAmbientSampleInterval = 2;
                        renderSpikeFrameMs = 36;
                        maxAsyncInflight = 1536;
                        dedupeCacheLimit = 131072;
                        dedupeMaintenanceTicks = 600;
                        eventBudgetPerTick = 16000;
                        statsLogIntervalSec = 30;
                        asyncBatchChunk = 192;
                        adaptiveTuning = true;
                        adaptiveTuneIntervalTicks = 120;
                        adaptiveDropThreshold = 80;
                        adaptiveIntervalMin = 1;
                        adaptiveIntervalMax = 8;
                        multiplayerClientFocusEnabled = false;
                    }
                    // CUSTOM lands here, so applying it changes no tuning value, yet the two lines
                    // below still run.
                    default -> {
                    }
                }
                // Every preset, CUSTOM included, turns the compatibility guard back on.
                compatibilityGuardEnabled = true;
                // Stores the enum name, so applying ULTRA_MP sets the draft's profile to the
                // string "ULTRA_MP" that the profile row cycles through.
                optimizationProfile = profile.name();
            }

            /**
             * Pushes the draft into the shared AleskoniuConfig statics; writing it out is left to
             * the caller (applyWithoutClose calls save afterwards).
             */
            void applyToRuntimeConfig() {
                // Clamping first means out-of-range values never reach the runtime config, and the
                // draft itself holds the clamped values afterwards.
                normalize();
                AleskoniuConfig.WORLD_TICK_OPTIMIZATION.enabled = worldTickEnabled;
                AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled = renderPipelineEnabled;
                AleskoniuConfig.PARTICLE_CULLING.enabled = particleCullingEnabled;
                AleskoniuConfig.MEMORY_DEDUPLICATION.enabled = memoryDedupEnabled;
                AleskoniuConfig.PACKET_OPTIMIZATION.enabled = packetEnabled;
                AleskoniuConfig.BLOCK_UPDATE_OPTIMIZATION.enabled = blockUpdateEnabled;
                AleskoniuConfig.ENTITY_AI_BATCHING.enabled = entityAiEnabled;

                // The profile name goes to runtime as is, including CUSTOM.
                AleskoniuConfig.ADVANCED.optimizationProfile = optimizationProfile;
                AleskoniuConfig.ADVANCED.autoApplyProfile = autoApplyProfile;
                AleskoniuConfig.ADVANCED.worldTickSampleInterval = worldTickInterval;
                AleskoniuConfig.ADVANCED.entityAiSampleInterval = entityAiInterval;
                AleskoniuConfig.ADVANCED.packetSampleInterval = packetInterval;
                AleskoniuConfig.ADVANCED.particleCullDistanceBlocks = particleCullDistanceBlocks;
                AleskoniuConfig.ADVANCED.particleMaxSpawnsPerTick = particleMaxSpawnsPerTick;
                AleskoniuConfig.ADVANCED.ambientEffectSampleInterval = ambientEffectSampleInterval;
                AleskoniuConfig.ADVANCED.crowdedClientAdaptiveEnabled = crowdedClientAdaptiveEnabled;
                AleskoniuConfig.ADVANCED.crowdedPlayerThreshold = crowdedPlayerThreshold;
                AleskoniuConfig.ADVANCED.crowdedEntityThreshold = crowdedEntityThreshold;
                AleskoniuConfig.ADVANCED.crowdedAsyncInflightCap = crowdedAsyncInflightCap;
                AleskoniuConfig.ADVANCED.crowdedParticleBudgetCap = crowdedParticleBudgetCap;
                AleskoniuConfig.ADVANCED.crowdedAmbientSampleInterval = crowdedAmbientSampleInterval;
                AleskoniuConfig.ADVANCED.renderSpikeFrameMs = renderSpikeFrameMs;
                AleskoniuConfig.ADVANCED.maxAsyncInflightTasks = maxAsyncInflight;
                AleskoniuConfig.ADVANCED.dedupeCacheLimit = dedupeCacheLimit;
                AleskoniuConfig.ADVANCED.dedupeMaintenanceIntervalTicks = dedupeMaintenanceTicks;
                AleskoniuConfig.ADVANCED.eventPostBudgetPerTick = eventBudgetPerTick;
                AleskoniuConfig.ADVANCED.statsLogIntervalSeconds = statsLogIntervalSec;
                AleskoniuConfig.ADVANCED.asyncBatchChunkSize = asyncBatchChunk;
                AleskoniuConfig.ADVANCED.adaptiveTuningEnabled = adaptiveTuning;
                AleskoniuConfig.ADVANCED.adaptiveTuneIntervalTicks = adaptiveTuneIntervalTicks;
                AleskoniuConfig.ADVANCED.adaptiveDropThreshold = adaptiveDropThreshold;
                AleskoniuConfig.ADVANCED.adaptiveIntervalMin = adaptiveIntervalMin;
                AleskoniuConfig.ADVANCED.adaptiveIntervalMax = adaptiveIntervalMax;
                AleskoniuConfig.ADVANCED.multiplayerClientFocusEnabled = multiplayerClientFocusEnabled;
                AleskoniuConfig.ADVANCED.compatibilityGuardEnabled = compatibilityGuardEnabled;
            }

            /**
             * Keeps every integer setting in a fixed inclusive range. Booleans and the profile
             * name are left as they are.
             */
            private void normalize() {
                worldTickInterval = clamp(worldTickInterval, 1, 20);
                entityAiInterval = clamp(entityAiInterval, 1, 20);
                packetInterval = clamp(packetInterval, 1, 20);
                particleCullDistanceBlocks = clamp(particleCullDistanceBlocks, 16, 160);
                particleMaxSpawnsPerTick = clamp(particleMaxSpawnsPerTick, 64, 4096);
                ambientEffectSampleInterval = clamp(ambientEffectSampleInterval, 1, 16);
                crowdedPlayerThreshold = clamp(crowdedPlayerThreshold, 1, 256);
                crowdedEntityThreshold = clamp(crowdedEntityThreshold, 1, 4096);
                crowdedAsyncInflightCap = clamp(crowdedAsyncInflightCap, 64, 4096);
                crowdedParticleBudgetCap = clamp(crowdedParticleBudgetCap, 64, 4096);
                crowdedAmbientSampleInterval = clamp(crowdedAmbientSampleInterval, 1, 20);
                renderSpikeFrameMs = clamp(renderSpikeFrameMs, 12, 80);
                maxAsyncInflight = clamp(maxAsyncInflight, 64, 4096);
                dedupeCacheLimit = clamp(dedupeCacheLimit, 2048, 262144);
                dedupeMaintenanceTicks = clamp(dedupeMaintenanceTicks, 200, 12000);
                eventBudgetPerTick = clamp(eventBudgetPerTick, 1000, 100000);
                statsLogIntervalSec = clamp(statsLogIntervalSec, 5, 600);
                asyncBatchChunk = clamp(asyncBatchChunk, 16, 1024);
                adaptiveTuneIntervalTicks = clamp(adaptiveTuneIntervalTicks, 40, 2000);
                adaptiveDropThreshold = clamp(adaptiveDropThreshold, 1, 10000);
                adaptiveIntervalMin = clamp(adaptiveIntervalMin, 1, 60);
                // The upper interval is clamped after the lower one, using it as the floor; with
                // min 8 and max 6 the max becomes 8, so min never exceeds max.
                adaptiveIntervalMax = clamp(adaptiveIntervalMax, adaptiveIntervalMin, 120);
            }

            /**
             * Inclusive clamp: clamp(0, 1, 20) is 1, clamp(44, 16, 160) is 44 and clamp(300, 16,
             * 160) is 160; it assumes min is not above max.
             */
            private static int clamp(int value, int min, int max) {
                return Math.max(min, Math.min(max, value));
            }
        }

        /**
         * Shared by the nav layout loop and the tab label lookup, which indexes it by the stored
         * ordinal.
         */
        private static final Section[] SECTION_ORDER = Section.values();

        /**
         * Screen handed back by closeWithoutSave on both the Done and Cancel paths.
         */
        private final class_437 parent;
        /**
         * Holds only the active section's rows; it is cleared and refilled on every rebuild.
         */
        private final List<Row> rows = new ArrayList<>();
        /**
         * Built once per screen and never edited; the recommended* lookups read it as the reset
         * target.
         */
        private final DraftConfig recommended = DraftConfig.recommendedConfig();
        /**
         * The working copy every row closure reads and writes. It is null until the init override
         * loads it, so rows must not be built before that.
         */
        private DraftConfig draft;
        /**
         * The reference point for dirty checks and baseline* lookups. It is replaced only after a
         * save, or by the load on init.
         */
        private DraftConfig baseline;
        /**
         * Starts on the Core tab rather than Profile; the nav buttons change it and reset the
         * scroll.
         */
        private Section activeSection = Section.GENERAL;
        /**
         * Index of the first visible row; clampRowScroll keeps it between 0 and rows.size() minus
         * the visible capacity.
         */
        private int rowScroll = 0;
        /**
         * Target position of the active tab, written by the rebuild; render eases the underline
         * toward it.
         */
        private int navActiveX = 0;
        private int navActiveW = 70;
        /**
         * Animated underline state that persists across rebuilds; a value of exactly 0 means it
         * has not been placed yet (see the rebuild).
         */
        private float navUnderlineX = 0f;
        private float navUnderlineW = 70f;
        /**
         * One int[]{x, y, w, h, sectionOrdinal} per tab, recorded during the rebuild so render can
         * draw the tab faces under the blank nav buttons.
         */
        private final List<int[]> navTabs = new ArrayList<>();
        /**
         * Written only by recomputeDirty; render reads it for the Unsaved label.
         */
        private boolean isDirty = false; // tracks unsaved changes
        /**
         * Lets recomputeDirty undo an automatic CUSTOM tag without touching a CUSTOM the user
         * picked.
         */
        private boolean profileTaggedCustom = false; // CUSTOM set by markProfileCustom, not chosen in the profile row

        // Layout constants
        private static final int ROW_H = 30;
        /**
         * Width of every row's value button; valueBoxX and the reset button position both subtract
         * it from the right edge.
         */
        private static final int CONTROL_W = 210;
        private static final int RESET_W = 20;
        private static final int CONTROL_H = 22;
        private static final int TITLE_BAR_H = 18;
        private static final int NAV_H = 18;
        private static final int SUBTITLE_H = 20;
        /**
         * Space reserved at the bottom for the Cancel and Done buttons; the row capacity and the
         * tooltip bounds both stop above it.
         */
        private static final int FOOTER_H = 44;
        private static final int MARGIN_X = 14;
        private static final int LABEL_W = 250;
        /**
         * Caps the panel width on wide screens; narrower screens use width minus 12 (see
         * contentWidth).
         */
        private static final int CONTENT_MAX_W = 1240;
        private static final boolean USE_VANILLA_TOOLTIPS = false;
        /**
         * Cycle order of the profile row. CUSTOM comes last, so cycling from AGGRESSIVE selects
         * CUSTOM and the next click goes back to CLIENT.
         */
        private static final String[] PROFILE_ORDER = new String[]{
            AleskoniuConfig.OptimizationProfile.CLIENT.name(),
            AleskoniuConfig.OptimizationProfile.ULTRA_MP.name(),
            AleskoniuConfig.OptimizationProfile.SAFE.name(),
            AleskoniuConfig.OptimizationProfile.BALANCED.name(),
            AleskoniuConfig.OptimizationProfile.AGGRESSIVE.name(),
            AleskoniuConfig.OptimizationProfile.CUSTOM.name()
        };

        /**
         * Only stores the parent; the draft is not loaded until the init override runs.
         */
        public AleskoniuConfigScreen(class_437 parent) {
            super(class_2561.method_43470("Lanrelin - Optimizer Settings"));
            this.parent = parent;
        }

        /**
         * Loads the draft from the persisted config, copies it as baseline, sets the dirty flag
         * and builds the widgets, in that order, because the row builders read both draft and
         * baseline.
         */
        @Override
        protected void method_25426() {
            draft = DraftConfig.fromPersistedConfig();
            baseline = draft.copy();
            recomputeDirty();
            this.method_41843();
        }

        /**
         * Rebuilds all widgets for the current state. The row, reset and nav button callbacks call
         * it after each change so that button labels, which are fixed when a button is built, show
         * the new draft values.
         */
        @Override
        protected void method_41843() {
            // Drops the previous widgets before new ones are added, so repeated rebuilds do not
            // stack buttons.
            this.method_37067();
            rows.clear();
            buildRowsForSection(activeSection);
            // Needed after rows are rebuilt because a section switch or a window resize can leave
            // rowScroll past the new maximum.
            clampRowScroll();

            navTabs.clear();
            // Tabs sit 2 pixels below the title bar.
            int navY = TITLE_BAR_H + 2;
            int navGap = 3;
            int navCount = SECTION_ORDER.length;
            int navInnerW = contentWidth() - 2 * MARGIN_X;
            // Splits the inner width evenly over the six tabs, with a floor of 60; at width 854
            // the content is 842 wide, the inner width is 814 and each tab is (814 - 15) / 6 =
            // 133.
            int navW = Math.max(60, (navInnerW - (navCount - 1) * navGap) / navCount);
            int navX = contentLeft() + MARGIN_X;
            for (Section section : SECTION_ORDER) {
                boolean selected = section == activeSection;
                if (selected) {
                    navActiveX = navX;
                    navActiveW = navW;
                    // Places the underline directly under the active tab on the first build so it
                    // does not slide in from x = 0; later rebuilds leave it to animate.
                    if (navUnderlineX == 0f) {
                        navUnderlineX = navX;
                        navUnderlineW = navW;
                    }
                }
                // Each tab is recorded before its button is added, so navTabs and the buttons
                // share the same geometry.
                navTabs.add(new int[]{navX, navY, navW, NAV_H, section.ordinal()});
                // The button label is a blank string because render paints the tab face and name
                // itself; the button only handles the click.
                this.method_37063(
                    class_4185.method_46430(
                            class_2561.method_43470(" "),
                            b -> {
                                // Switching sections resets the scroll to the top and rebuilds,
                                // which repopulates rows for the new section.
                                activeSection = section;
                                rowScroll = 0;
                                this.method_41843();
                            }
                        )
                        .method_46434(navX, navY, navW, NAV_H)
                        .method_46431()
                );
                // Advances by the tab width plus the 3-pixel gap; with the 133-pixel example the
                // tabs start at 20, 156, 292 and so on.
                navX += navW + navGap;
            }

            // Only rows inside the scroll window get widgets and a y position; rows outside keep a
            // stale y that render never reads.
            int rowTop = rowAreaTop();
            int visibleRows = getVisibleRowCapacity();
            int endIndex = Math.min(rows.size(), rowScroll + visibleRows);
            for (int i = rowScroll; i < endIndex; i++) {
                final Row row = rows.get(i);
                // Rows are placed by their offset from the scroll index; with rowScroll 3, row 5
                // sits at rowTop + 60.
                row.y = rowTop + (i - rowScroll) * ROW_H;

                int bx = valueBoxX();

                // The click runs the row action and then rebuilds, so the new value appears on a
                // fresh button.
                class_4185 btn = class_4185.method_46430(row.currentControlLabel(), b -> {
                    row.onClick.run();
                    this.method_41843();
                }).method_46434(bx, row.y + 4, CONTROL_W, CONTROL_H).method_46431();
                this.method_37063(btn);

                // Reset buttons are created only for resettable row kinds; action rows get no
                // reset slot.
                if (row.canReset()) {
                    int rx = resetBoxX();
                    // Reset also recomputes dirty state and rebuilds, mirroring the click path.
                    class_4185 resetBtn = class_4185.method_46430(class_2561.method_43470("\u21ba"), b -> {
                        row.onReset.run();
                        recomputeDirty();
                        this.method_41843();
                    }).method_46434(rx, row.y + 4, RESET_W, CONTROL_H).method_46431();
                    // The button is still built but disabled when the value already equals its
                    // reset target.
                    resetBtn.field_22763 = row.isResettable();
                    this.method_37063(resetBtn);
                }
            }

            // Footer buttons sit 8 pixels into the footer band.
            int footerY = this.field_22790 - FOOTER_H + 8;
            int gap = 8;
            // Button width is half the free width, clamped to 90..140; at width 854 that is (854 -
            // 28 - 8) / 2 = 409, capped to 140, giving a 288-pixel pair centred at left = 283.
            int buttonW = Math.max(90, Math.min(140, (this.field_22789 - 2 * MARGIN_X - gap) / 2));
            int total = buttonW * 2 + gap;
            int left = this.field_22789 / 2 - total / 2;
            this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Cancel"), b -> closeWithoutSave())
                    .method_46434(left, footerY, buttonW, 20)
                    .method_46431()
            );
            this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Done"), b -> saveAndClose())
                    .method_46434(left + buttonW + gap, footerY, buttonW, 20)
                    .method_46431()
            );
        }

        /**
         * Display names for the tabs and subtitle; LIMITS is shown as "Advanced" and GENERAL as
         * "Core".
         */
        private String formatSectionName(Section section) {
            return switch (section) {
                case PROFILES -> "Profile";
                case GENERAL -> "Core";
                case RENDERING -> "Rendering";
                case ADAPTIVE -> "Adaptive";
                case LIMITS -> "Advanced";
                case TOOLS -> "Tools";
            };
        }

        /**
         * One-line description shown after the section name in the subtitle strip.
         */
        private String formatSectionDescription(Section section) {
            return switch (section) {
                case PROFILES -> "Pick a preset and decide whether it applies automatically.";
                case GENERAL -> "Main optimizations used during normal play.";
                case RENDERING -> "Visual load and frame-time controls.";
                case ADAPTIVE -> "Dynamic tuning for crowded servers and spikes.";
                case LIMITS -> "Fine tuning for intervals, limits and budgets.";
                case TOOLS -> "Maintenance and compatibility controls.";
            };
        }

        /**
         * ARGB accent colour per section, used for the title bar edge, the active tab underline
         * and the subtitle marker.
         */
        private int sectionAccent(Section section) {
            return switch (section) {
                case PROFILES -> 0xFF6FA8FF;
                case GENERAL -> 0xFF6DBA78;
                case RENDERING -> 0xFFFFC56A;
                case ADAPTIVE -> 0xFF9B8CFF;
                case LIMITS -> 0xFFFF8F8F;
                case TOOLS -> 0xFF7FD6D6;
            };
        }

        /**
         * Whole rows that fit between the row area top and the footer, at least one; with height
         * 480 that is (480 - 64 - 44) / 30 = 12.
         */
        private int getVisibleRowCapacity() {
            return Math.max(1, (this.field_22790 - rowAreaTop() - FOOTER_H) / ROW_H);
        }

        /**
         * With 11 rows and 5 visible the scroll index is held between 0 and 6; when all rows fit,
         * the maximum is 0.
         */
        private void clampRowScroll() {
            int max = Math.max(0, rows.size() - getVisibleRowCapacity());
            rowScroll = Math.max(0, Math.min(rowScroll, max));
        }

        /**
         * Every scroll step triggers a full rebuild because only the visible rows own buttons.
         */
        private void scrollRows(int delta) {
            rowScroll += delta;
            clampRowScroll();
            this.method_41843();
        }

        /**
         * Scrolls one row per wheel notch; a negative vertical amount moves down the list. The
         * event is consumed only when there are rows to move.
         */
        @Override
        public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            if (!rows.isEmpty()) {
                if (verticalAmount < 0.0D) {
                    scrollRows(1);
                    return true;
                }
                if (verticalAmount > 0.0D) {
                    scrollRows(-1);
                    return true;
                }
            }
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        /**
         * Fixed top of the row list: title 18, nav 18, subtitle 20 and 8 of padding give 64.
         */
        private int rowAreaTop() {
            return TITLE_BAR_H + NAV_H + SUBTITLE_H + 8;
        }

        /**
         * Right-aligns the value button but never lets it overlap the 250-pixel label column; at
         * width 854 this gives max(270, 848 - 241) = 607.
         */
        private int valueBoxX() {
            return Math.max(contentLeft() + MARGIN_X + LABEL_W, contentRight() - 8 - RESET_W - 3 - CONTROL_W);
        }

        /**
         * Reset button sits 8 pixels inside the content's right edge; at width 854 this is 820.
         */
        private int resetBoxX() {
            return contentRight() - 8 - RESET_W;
        }

        /**
         * Leaves a 6-pixel margin each side, capped at CONTENT_MAX_W.
         */
        private int contentWidth() {
            return Math.min(this.field_22789 - 12, CONTENT_MAX_W);
        }

        /**
         * Centres the panel; with width 854 and content 842 the left edge is 6.
         */
        private int contentLeft() {
            return (this.field_22789 - contentWidth()) / 2;
        }

        private int contentRight() {
            return contentLeft() + contentWidth();
        }

        /**
         * Counts dirty rows in rows, which holds only the active section, so changes in other tabs
         * are not included in this number.
         */
        private int getModifiedRowCount() {
            int count = 0;
            for (Row row : rows) {
                if (row.isDirty()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Fills rows for one section. Each label must match the strings in the baseline*,
         * recommended* and buildTooltip switches, or the row falls back to its current value as
         * baseline and reset target and to the generic tooltip.
         */
        private void buildRowsForSection(Section section) {
            switch (section) {
                case PROFILES -> {
                    // The profile row passes markCustom false, and its setter clears
                    // profileTaggedCustom, so a name picked here, including CUSTOM, is kept by
                    // recomputeDirty.
                    addCycleTextRow("Optimization Profile",
                        PROFILE_ORDER,
                        () -> draft.optimizationProfile,
                        v -> { draft.optimizationProfile = v; profileTaggedCustom = false; },
                        false);
                    // markCustom is false, so flipping auto-apply does not turn the profile into
                    // CUSTOM.
                    addToggleRow("Auto Apply Profile", () -> draft.autoApplyProfile, v -> draft.autoApplyProfile = v, false);
                    // Applies the preset named in the draft to the draft's tuning values; nothing
                    // reaches the runtime config until Done. The action rebuilds inside itself,
                    // and the row click rebuilds once more.
                    addActionRow("Apply Selected Profile", () -> {
                        draft.applyProfilePreset(AleskoniuConfig.OptimizationProfile.fromString(draft.optimizationProfile));
                        this.method_41843();
                    }, true, "Apply");
                }
                case GENERAL -> {
                    // Feature toggles pass markCustom true, so the first change tags the draft's
                    // profile as CUSTOM.
                    addToggleRow("Render Pipeline Optimization", () -> draft.renderPipelineEnabled, v -> draft.renderPipelineEnabled = v, true);
                    addToggleRow("Particle Culling", () -> draft.particleCullingEnabled, v -> draft.particleCullingEnabled = v, true);
                    addToggleRow("World Tick Optimization", () -> draft.worldTickEnabled, v -> draft.worldTickEnabled = v, true);
                    addToggleRow("Packet Optimization", () -> draft.packetEnabled, v -> draft.packetEnabled = v, true);
                    addToggleRow("Block Update Optimization", () -> draft.blockUpdateEnabled, v -> draft.blockUpdateEnabled = v, true);
                    addToggleRow("Entity AI Batching", () -> draft.entityAiEnabled, v -> draft.entityAiEnabled = v, true);
                    addToggleRow("Memory Deduplication", () -> draft.memoryDedupEnabled, v -> draft.memoryDedupEnabled = v, true);
                }
                case RENDERING -> {
                    // Values are offered only from the fixed list. A current value not in the
                    // list, such as CLIENT's 44, jumps to the first entry (24) on the next click,
                    // and 96 wraps back to 24.
                    addCycleIntRow("Particle Cull Distance", new int[]{24, 32, 40, 48, 56, 64, 80, 96}, () -> draft.particleCullDistanceBlocks, v -> draft.particleCullDistanceBlocks = v, v -> v + "b", true);
                    addCycleIntRow("Particle Spawn Budget", new int[]{256, 384, 512, 700, 900, 1200, 1800, 2600}, () -> draft.particleMaxSpawnsPerTick, v -> draft.particleMaxSpawnsPerTick = v, String::valueOf, true);
                    addCycleIntRow("Ambient Effects Interval", new int[]{1, 2, 3, 4, 6, 8}, () -> draft.ambientEffectSampleInterval, v -> draft.ambientEffectSampleInterval = v, v -> v + "t", true);
                    addCycleIntRow("Render Spike Threshold", new int[]{16, 20, 24, 28, 30, 34, 40, 50}, () -> draft.renderSpikeFrameMs, v -> draft.renderSpikeFrameMs = v, v -> v + "ms", true);
                }
                case ADAPTIVE -> {
                    addToggleRow("Crowded Client Adaptive", () -> draft.crowdedClientAdaptiveEnabled, v -> draft.crowdedClientAdaptiveEnabled = v, true);
                    // Thresholds and caps here also mark the profile as CUSTOM when cycled.
                    addCycleIntRow("Crowded Player Threshold", new int[]{16, 24, 32, 45, 55, 70, 90, 120}, () -> draft.crowdedPlayerThreshold, v -> draft.crowdedPlayerThreshold = v, String::valueOf, true);
                    addCycleIntRow("Crowded Entity Threshold", new int[]{120, 180, 220, 260, 320, 480, 700, 1000}, () -> draft.crowdedEntityThreshold, v -> draft.crowdedEntityThreshold = v, String::valueOf, true);
                    addCycleIntRow("Crowded Async Cap", new int[]{128, 196, 224, 240, 280, 360, 512, 640}, () -> draft.crowdedAsyncInflightCap, v -> draft.crowdedAsyncInflightCap = v, String::valueOf, true);
                    addCycleIntRow("Crowded Particle Cap", new int[]{320, 450, 560, 700, 840, 1000, 1200, 1600}, () -> draft.crowdedParticleBudgetCap, v -> draft.crowdedParticleBudgetCap = v, String::valueOf, true);
                    addCycleIntRow("Crowded Ambient Interval", new int[]{2, 3, 4, 5, 6, 8, 10}, () -> draft.crowdedAmbientSampleInterval, v -> draft.crowdedAmbientSampleInterval = v, v -> v + "t", true);
                    addToggleRow("Adaptive Tuning", () -> draft.adaptiveTuning, v -> draft.adaptiveTuning = v, true);
                    addCycleIntRow("Adaptive Speed", new int[]{40, 80, 120, 200, 300, 500}, () -> draft.adaptiveTuneIntervalTicks, v -> draft.adaptiveTuneIntervalTicks = v, v -> v + "t", true);
                    addCycleIntRow("Adaptive Drop Threshold", new int[]{8, 12, 16, 20, 28, 40, 80}, () -> draft.adaptiveDropThreshold, v -> draft.adaptiveDropThreshold = v, String::valueOf, true);
                    // Min and max are cycled independently; if min ends up above max, normalize
                    // raises max to min when the draft is applied.
                    addCycleIntRow("Adaptive Min Interval", new int[]{1, 2, 3, 4, 6, 8}, () -> draft.adaptiveIntervalMin, v -> draft.adaptiveIntervalMin = v, v -> v + "t", true);
                    addCycleIntRow("Adaptive Max Interval", new int[]{4, 6, 8, 10, 12, 16, 20}, () -> draft.adaptiveIntervalMax, v -> draft.adaptiveIntervalMax = v, v -> v + "t", true);
                }
                case LIMITS -> {
                    // The formatter adds a unit suffix, so the button for 2 reads "2 tick".
                    addCycleIntRow("World Tick Interval", new int[]{1, 2, 4, 8}, () -> draft.worldTickInterval, v -> draft.worldTickInterval = v, v -> v + " tick", true);
                    addCycleIntRow("Entity AI Interval", new int[]{1, 2, 3, 4, 6}, () -> draft.entityAiInterval, v -> draft.entityAiInterval = v, v -> v + " tick", true);
                    addCycleIntRow("Packet Interval", new int[]{1, 2, 3, 4, 6}, () -> draft.packetInterval, v -> draft.packetInterval = v, v -> v + " tick", true);
                    addCycleIntRow("Max Async Inflight", new int[]{128, 256, 512, 1024, 2048}, () -> draft.maxAsyncInflight, v -> draft.maxAsyncInflight = v, String::valueOf, true);
                    // Shown in units of 1024, so 65536 reads "64K".
                    addCycleIntRow("Dedupe Cache Limit", new int[]{32768, 65536, 131072, 262144}, () -> draft.dedupeCacheLimit, v -> draft.dedupeCacheLimit = v, v -> (v / 1024) + "K", true);
                    addCycleIntRow("Dedupe Maintenance", new int[]{400, 600, 1000, 1200, 2000, 4000}, () -> draft.dedupeMaintenanceTicks, v -> draft.dedupeMaintenanceTicks = v, v -> v + "t", true);
                    addCycleIntRow("Event Budget", new int[]{3000, 4800, 5200, 6000, 7500, 12000, 16000}, () -> draft.eventBudgetPerTick, v -> draft.eventBudgetPerTick = v, String::valueOf, true);
                    addCycleIntRow("Stats Log Interval", new int[]{15, 30, 45, 60, 90, 120, 300}, () -> draft.statsLogIntervalSec, v -> draft.statsLogIntervalSec = v, v -> v + "s", true);
                    addCycleIntRow("Async Batch Chunk", new int[]{32, 64, 72, 80, 96, 128, 192, 256}, () -> draft.asyncBatchChunk, v -> draft.asyncBatchChunk = v, String::valueOf, true);
                }
                case TOOLS -> {
                    addToggleRow("Multiplayer Client Focus", () -> draft.multiplayerClientFocusEnabled, v -> draft.multiplayerClientFocusEnabled = v, true);
                    addToggleRow("Compatibility Guard", () -> draft.compatibilityGuardEnabled, v -> draft.compatibilityGuardEnabled = v, true);
                    // Both tool actions work on the dedupe cache at once rather than on the draft;
                    // Cancel does not undo them, and because marksDirty is false they leave the
                    // dirty state alone.
                    addActionRow("Soft Trim Dedupe Cache", () -> MemoryDeduplicator.getInstance().softTrimByFraction(0.75f), false, "Run");
                    addActionRow("Clear Dedupe Cache", () -> MemoryDeduplicator.getInstance().clear(), false, "Run");
                }
            }
        }

        /**
         * Draws the inherited background first, then a translucent black layer across the whole
         * screen so the panels below stay readable.
         */
        @Override
        public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
            super.method_25420(context, mouseX, mouseY, delta);
            // Dark translucent overlay over the whole screen
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0x68000000);
        }

        /**
         * Paints all custom chrome each frame: title bar, tab faces, animated underline, subtitle,
         * row backgrounds and labels, hover tooltip, scroll bar and footer border. The buttons
         * come from the rebuild.
         */
        @Override
        public void method_25394(class_332 context, int mx, int my, float delta) {
            super.method_25394(context, mx, my, delta);

            final int panelLeft = contentLeft();
            final int panelRight = contentRight();
            final int panelLabelX = panelLeft + MARGIN_X;

            // Top title bar
            context.method_25294(0, 0, this.field_22789, TITLE_BAR_H, 0xD60B0B0B);
            context.method_27534(this.field_22793,
                class_2561.method_43470("Lanrelin Config"),
                this.field_22789 / 2, 5, 0xFFFFFFFF);

            // Dirty indicator — left side, subtle amber, only when unsaved
            if (isDirty) {
                // Shows a count only when rows in this section are modified; a change made in
                // another tab gives plain "Unsaved".
                int changedCount = getModifiedRowCount();
                String dirtyText = changedCount > 0 ? "Unsaved (" + changedCount + ")" : "Unsaved";
                context.method_27535(this.field_22793,
                    class_2561.method_43470(dirtyText),
                    MARGIN_X, 3, 0xFFF7C75F);
            }

            // Profile tag — right side, muted
            String profileTag = "[" + draft.optimizationProfile + "]";
            // Right-aligns the profile tag by measuring its text width.
            int tagW = this.field_22793.method_1727(profileTag);
            int tagX = this.field_22789 - MARGIN_X - tagW;
            context.method_27535(this.field_22793,
                class_2561.method_43470(profileTag),
                tagX, 3, 0xFFD8DDE6);

            // Navigation Bar
            context.method_25294(0, TITLE_BAR_H, this.field_22789, TITLE_BAR_H + 1, 0xFF575757);
            // One-pixel accent line in the active section's colour along the bottom of the title
            // bar.
            context.method_25294(0, TITLE_BAR_H - 1, this.field_22789, TITLE_BAR_H, sectionAccent(activeSection));
            int navBarTop = TITLE_BAR_H + 1;
            int navBarBot = navBarTop + NAV_H + 2;
            context.method_25294(panelLeft, navBarTop, panelRight, navBarBot, 0xD0121212);

            // Paints each tab face at the geometry recorded by the rebuild; the blank buttons on
            // top take the clicks.
            for (int[] tab : navTabs) {
                int tx = tab[0];
                int ty = tab[1];
                int tw = tab[2];
                int th = tab[3];
                boolean active = activeSection.ordinal() == tab[4];
                boolean hoveredTab = mx >= tx && mx < tx + tw && my >= ty && my < ty + th;
                // Face colour depends on state: active, then hovered, then idle.
                int base = active ? 0xD03A3A3A : (hoveredTab ? 0xD0252525 : 0xC71B1B1B);
                context.method_25294(tx, ty, tx + tw, ty + th, base);
                context.method_25294(tx, ty + th - 1, tx + tw, ty + th, active ? sectionAccent(activeSection) : 0xFF3D3D3D);

                String tabLabel = formatSectionName(SECTION_ORDER[tab[4]]);
                context.method_27534(this.field_22793,
                    class_2561.method_43470(tabLabel),
                    tx + tw / 2, ty + (th - 8) / 2,
                    active ? 0xFFFFFFFF : 0xFFBEBEBE);
                if (active) {
                    context.method_25294(tx, ty, tx + 1, ty + th, 0x40FFFFFF);
                    context.method_25294(tx + tw - 1, ty, tx + tw, ty + th, 0x20FFFFFF);
                }
            }
            // Animated underline — smooth lerp toward target tab
            float lerpSpeed = 0.28f;
            // Moves 28% of the remaining distance each frame; going from x 20 to 153 the first
            // frame moves about 37 pixels, and later steps shrink, so the motion speed depends on
            // frame rate.
            navUnderlineX += (navActiveX - navUnderlineX) * lerpSpeed;
            navUnderlineW += (navActiveW - navUnderlineW) * lerpSpeed;
            // Rounded only for drawing; the float state keeps the fractional progress between
            // frames.
            int underlineX = Math.round(navUnderlineX);
            int underlineW = Math.round(navUnderlineW);
            int underlineY = navBarTop + NAV_H;
            context.method_25294(underlineX, underlineY, underlineX + underlineW, underlineY + 2, sectionAccent(activeSection));

            // Subtitle
            context.method_25294(panelLeft, navBarBot, panelRight, navBarBot + 1, 0xFF5A5A5A);
            int subtitleTop = navBarBot + 1;
            int subtitleBottom = subtitleTop + SUBTITLE_H;
            context.method_25294(panelLeft, subtitleTop, panelRight, subtitleBottom, 0xCC171717);
            context.method_25294(panelLeft, subtitleTop, panelRight, subtitleTop + 1, 0xFF4F4F4F);
            context.method_25294(panelLeft, subtitleBottom - 1, panelRight, subtitleBottom, 0xFF4F4F4F);
            context.method_25294(panelLeft + 4, subtitleTop + 3, panelLeft + 6, subtitleBottom - 3, sectionAccent(activeSection));
            // For example "Rendering - Visual load and frame-time controls.".
            String subtitle = formatSectionName(activeSection) + " - " + formatSectionDescription(activeSection);
            int subtitleX = panelLeft + 10;
            int subtitleY = subtitleTop + (SUBTITLE_H - 8) / 2;
            // The dark copy drawn one pixel down and right acts as a shadow under the white text
            // drawn next.
            context.method_27535(this.field_22793,
                class_2561.method_43470(subtitle),
                subtitleX + 1, subtitleY + 1, 0xFF0C0C0C);
            context.method_27535(this.field_22793,
                class_2561.method_43470(subtitle),
                subtitleX, subtitleY, 0xFFFFFFFF);

            // Rows
            final int rowTop = rowAreaTop();
            // Rows and scroll bar end where the footer begins.
            final int rowsBottom = this.field_22790 - FOOTER_H;
            // Row area background
            context.method_25294(panelLeft, rowTop - 1, panelRight, rowsBottom, 0x26000000);
            context.method_25294(panelLeft, rowTop - 1, panelRight, rowTop, 0xFF5A5A5A);

            int visibleRows = getVisibleRowCapacity();
            int endIndex = Math.min(rows.size(), rowScroll + visibleRows);
            Row hoveredRow = null;
            // Walks the same window as the rebuild, so row.y is fresh for every row drawn.
            for (int i = rowScroll; i < endIndex; i++) {
                Row row = rows.get(i);
                int ry = row.y;
                // Full-width hover zone
                boolean hovered = my >= ry && my < ry + ROW_H;
                boolean modified = row.isDirty();
                // Parity comes from the on-screen index, so stripes stay on the same screen rows
                // while scrolling.
                boolean even = ((i - rowScroll) % 2) == 0;

                // Remember the hovered row for the tooltip
                if (hovered) hoveredRow = row;

                // Zebra stripe — subtle alternating background
                if (even) {
                    context.method_25294(panelLeft + 4, ry, panelRight - 6, ry + ROW_H, 0x0CFFFFFF);
                }

                // Modified accent + background highlight
                if (modified) {
                    // A narrow amber bar on the left edge plus a faint tint over the label zone
                    // mark a value that differs from the baseline.
                    context.method_25294(panelLeft + 1, ry + 4, panelLeft + 3, ry + ROW_H - 4, 0xFFE6B04A);
                    context.method_25294(panelLeft + 4, ry, valueBoxX() - 6, ry + ROW_H, 0x0EFFE08A);
                }

                // Hover highlight — only on label zone, doesn't overlap control widget
                if (hovered) {
                    context.method_25294(panelLeft, ry, valueBoxX() - 6, ry + ROW_H, 0x16FFFFFF);
                }

                // Row separator
                context.method_25294(panelLeft, ry + ROW_H - 1, panelRight, ry + ROW_H, 0x3D5B5B5B);

                // Label text
                context.method_27535(this.field_22793,
                    class_2561.method_43470(row.label),
                    panelLabelX, ry + 11,
                    modified ? 0xFFF5E7C0 : (hovered ? 0xFFFFFFFF : 0xFFE8E8E8));
            }

            // Tooltip — draw inside hovered row label zone, above row if at bottom
            if (hoveredRow != null && hoveredRow.tooltip != null) {
                // Removes the colour codes that buildTooltip inserts and turns carriage returns
                // into spaces; the newline from buildTooltip stays, so the wrapper starts a new
                // paragraph there.
                String tooltipText = hoveredRow.tooltip.getString()
                    .replace("\u00A77", "")
                    .replace("\u00A7r", "")
                    .replace('\r', ' ');
                // Anchors the tooltip 240 pixels left of the value box; at width 854 that is x 367
                // with a wrap width of max(150, min(320, 607 - 367 - 14)) = 226.
                int tooltipX = valueBoxX() - 240;
                int tooltipY = hoveredRow.y + 3;
                int maxTooltipWidth = Math.max(150, Math.min(320, valueBoxX() - tooltipX - MARGIN_X));
                List<String> lines = wrapTooltipLines(tooltipText, maxTooltipWidth);
                // Falls back to the raw text as one line if the wrapper returned nothing, such as
                // for blank text.
                if (lines.isEmpty()) lines = List.of(tooltipText);
                int contentWidth = 0;
                for (String line : lines) contentWidth = Math.max(contentWidth, this.field_22793.method_1727(line));
                // The box fits the widest line, but never more than the wrap width plus padding,
                // so an overlong single word overflows the box instead of widening it.
                int boxW = Math.min(maxTooltipWidth + 8, contentWidth + 8);
                int lineH = 10;
                int boxH = lines.size() * lineH + 6;

                // Keep tooltip fully within screen bounds and row context.
                if (tooltipX + boxW > panelRight - 8) {
                    tooltipX = panelRight - boxW - 8;
                }
                // Applied after the right-edge shift, so on narrow panels the left limit wins and
                // the box may still pass the right edge.
                if (tooltipX < panelLabelX + 12) {
                    tooltipX = panelLabelX + 12;
                }
                // If the box would reach the footer, it flips above the hovered row, but never
                // above the top of the row area.
                if (tooltipY + boxH > this.field_22790 - FOOTER_H - 4) {
                    tooltipY = Math.max(rowTop + 2, hoveredRow.y - boxH - 2);
                }

                context.method_25294(tooltipX - 1, tooltipY - 1, tooltipX + boxW + 1, tooltipY + boxH + 1, 0xFF3B2B63);
                context.method_25294(tooltipX, tooltipY, tooltipX + boxW, tooltipY + boxH, 0xF0100010);
                for (int i = 0; i < lines.size(); i++) {
                    context.method_27535(this.field_22793,
                        class_2561.method_43470(lines.get(i)),
                        tooltipX + 4, tooltipY + 3 + i * lineH, 0xFFF2F2F2);
                }
            }

            // Minimal scroll indicator
            if (rows.size() > visibleRows) {
                int sbTop = rowTop;
                int sbBot = rowTop + visibleRows * ROW_H;
                int sbH = sbBot - sbTop;
                // Thumb height is proportional to the visible share, at least 14; with 5 of 11
                // rows visible and a 150-pixel track that is 150 * 5 / 11 = 68.
                int thumbH = Math.max(14, sbH * visibleRows / Math.max(1, rows.size()));
                // Thumb position scales the scroll index over the free track; continuing the
                // example, rowScroll 3 gives 3 * 82 / 6 = 41 pixels down.
                int thumbY = sbTop + (rows.size() <= visibleRows ? 0 : rowScroll * (sbH - thumbH) / (rows.size() - visibleRows));
                // Scroll track
                context.method_25294(panelRight - 4, sbTop, panelRight - 2, sbBot, 0xFF4A4A4A);
                // Scroll thumb
                context.method_25294(panelRight - 4, thumbY, panelRight - 2, thumbY + thumbH, 0xFF727272);
            }

            // Footer top border
            context.method_25294(0, this.field_22790 - FOOTER_H, this.field_22789, this.field_22790 - FOOTER_H + 1, 0xFF575757);
        }

        /**
         * Greedy word wrap by rendered pixel width; returns an empty list for null or blank text.
         */
        private List<String> wrapTooltipLines(String text, int maxWidth) {
            List<String> lines = new ArrayList<>();
            if (text == null || text.isBlank()) {
                return lines;
            }
            // Each newline starts a new paragraph, and paragraphs that are empty after trimming
            // are skipped, so blank lines leave no gap.
            String[] paragraphs = text.split("\\n");
            for (String paragraph : paragraphs) {
                String normalized = paragraph.trim();
                if (normalized.isEmpty()) {
                    continue;
                }
                StringBuilder line = new StringBuilder();
                String[] words = normalized.split("\\s+");
                for (String word : words) {
                    if (word.isEmpty()) {
                        continue;
                    }
                    // Tries the word on the current line and keeps it only if the rendered width
                    // stays within maxWidth.
                    String candidate = line.isEmpty() ? word : line + " " + word;
                    if (this.field_22793.method_1727(candidate) <= maxWidth) {
                        line.setLength(0);
                        line.append(candidate);
                    } else {
                        // A word that does not fit flushes the current line; a word wider than
                        // maxWidth on its own is still placed whole on its own line.
                        if (!line.isEmpty()) {
                            lines.add(line.toString());
                            line.setLength(0);
                        }
                        line.append(word);
                    }
                }
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                }
            }
            return lines;
        }

        /**
         * Any close request goes back to the parent without applying the draft.
         */
        @Override
        public void method_25419() {
            closeWithoutSave();
        }

        /**
         * Always returns true, so the close override above can be reached without the footer
         * buttons.
         */
        @Override
        public boolean method_25422() {
            return true;
        }

        /**
         * Applies and saves before returning to the parent.
         */
        private void saveAndClose() {
            applyWithoutClose();
            closeWithoutSave();
        }

        /**
         * Pushes the draft to runtime, saves, then reloads from the persisted config so draft and
         * baseline match what was written; normalized values replace any out-of-range draft
         * values.
         */
        private void applyWithoutClose() {
            draft.applyToRuntimeConfig();
            AleskoniuConfig.save();
            draft = DraftConfig.fromPersistedConfig();
            baseline = draft.copy();
            recomputeDirty();
        }

        /**
         * Restores the draft from the baseline copy and rebuilds; it does nothing before a
         * baseline exists.
         */
        private void revertAllChanges() {
            if (baseline != null) {
                draft = baseline.copy();
                recomputeDirty();
                this.method_41843();
            }
        }

        /**
         * Whenever markProfileCustom has tagged the draft CUSTOM and it differs from the baseline
         * only in that name, the baseline's name is put back before the dirty check. So an edit
         * cycled back to where it started drops the CUSTOM tag. Without it the screen would stay
         * "Unsaved" with no value changed. A name chosen in the profile row, CUSTOM included,
         * clears the tag and is kept.
         */
        private void recomputeDirty() {
            if (baseline != null && profileTaggedCustom && AleskoniuConfig.OptimizationProfile.CUSTOM.name().equals(draft.optimizationProfile)
                && !draft.optimizationProfile.equals(baseline.optimizationProfile)
                && draft.sameAsIgnoringProfile(baseline)) {
                draft.optimizationProfile = baseline.optimizationProfile;
            }
            // Dirty exactly when any field, profile name included, differs from the baseline.
            isDirty = baseline != null && !draft.sameAs(baseline);
        }

        /**
         * The assert only fires when assertions are enabled; without them a missing client
         * surfaces as a null dereference on the next line.
         */
        private void closeWithoutSave() {
            assert this.field_22787 != null;
            this.field_22787.method_1507(parent);
        }

        /**
         * Baseline value for a toggle row, looked up by its label text; an unknown label or a
         * missing baseline returns the fallback, which the row builders set to the current draft
         * value.
         */
        private boolean baselineBoolean(String label, boolean fallback) {
            if (baseline == null) return fallback;
            return switch (label) {
                case "Auto Apply Profile" -> baseline.autoApplyProfile;
                case "Render Pipeline Optimization" -> baseline.renderPipelineEnabled;
                case "Particle Culling" -> baseline.particleCullingEnabled;
                case "World Tick Optimization" -> baseline.worldTickEnabled;
                case "Packet Optimization" -> baseline.packetEnabled;
                case "Block Update Optimization" -> baseline.blockUpdateEnabled;
                case "Entity AI Batching" -> baseline.entityAiEnabled;
                case "Memory Deduplication" -> baseline.memoryDedupEnabled;
                case "Crowded Client Adaptive" -> baseline.crowdedClientAdaptiveEnabled;
                case "Adaptive Tuning" -> baseline.adaptiveTuning;
                case "Multiplayer Client Focus" -> baseline.multiplayerClientFocusEnabled;
                case "Compatibility Guard" -> baseline.compatibilityGuardEnabled;
                default -> fallback;
            };
        }

        /**
         * Integer counterpart of baselineBoolean, with the same label-matching rule and fallback.
         */
        private int baselineInt(String label, int fallback) {
            if (baseline == null) return fallback;
            return switch (label) {
                case "World Tick Interval" -> baseline.worldTickInterval;
                case "Entity AI Interval" -> baseline.entityAiInterval;
                case "Packet Interval" -> baseline.packetInterval;
                case "Particle Cull Distance" -> baseline.particleCullDistanceBlocks;
                case "Particle Spawn Budget" -> baseline.particleMaxSpawnsPerTick;
                case "Ambient Effects Interval" -> baseline.ambientEffectSampleInterval;
                case "Render Spike Threshold" -> baseline.renderSpikeFrameMs;
                case "Crowded Player Threshold" -> baseline.crowdedPlayerThreshold;
                case "Crowded Entity Threshold" -> baseline.crowdedEntityThreshold;
                case "Crowded Async Cap" -> baseline.crowdedAsyncInflightCap;
                case "Crowded Particle Cap" -> baseline.crowdedParticleBudgetCap;
                case "Crowded Ambient Interval" -> baseline.crowdedAmbientSampleInterval;
                case "Adaptive Speed" -> baseline.adaptiveTuneIntervalTicks;
                case "Adaptive Drop Threshold" -> baseline.adaptiveDropThreshold;
                case "Adaptive Min Interval" -> baseline.adaptiveIntervalMin;
                case "Adaptive Max Interval" -> baseline.adaptiveIntervalMax;
                case "Max Async Inflight" -> baseline.maxAsyncInflight;
                case "Dedupe Cache Limit" -> baseline.dedupeCacheLimit;
                case "Dedupe Maintenance" -> baseline.dedupeMaintenanceTicks;
                case "Event Budget" -> baseline.eventBudgetPerTick;
                case "Stats Log Interval" -> baseline.statsLogIntervalSec;
                case "Async Batch Chunk" -> baseline.asyncBatchChunk;
                default -> fallback;
            };
        }

        /**
         * Only the profile row has a text baseline; any other label gets the fallback.
         */
        private String baselineText(String label, String fallback) {
            if (baseline == null) return fallback;
            return switch (label) {
                case "Optimization Profile" -> baseline.optimizationProfile;
                default -> fallback;
            };
        }

        /**
         * Reset targets for toggle rows, taken from the recommended draft; unknown labels fall
         * back to the row's baseline, so reset then restores the saved value.
         */
        private boolean recommendedBoolean(String label, boolean fallback) {
            return switch (label) {
                case "Auto Apply Profile" -> recommended.autoApplyProfile;
                case "Render Pipeline Optimization" -> recommended.renderPipelineEnabled;
                case "Particle Culling" -> recommended.particleCullingEnabled;
                case "World Tick Optimization" -> recommended.worldTickEnabled;
                case "Packet Optimization" -> recommended.packetEnabled;
                case "Block Update Optimization" -> recommended.blockUpdateEnabled;
                case "Entity AI Batching" -> recommended.entityAiEnabled;
                case "Memory Deduplication" -> recommended.memoryDedupEnabled;
                case "Crowded Client Adaptive" -> recommended.crowdedClientAdaptiveEnabled;
                case "Adaptive Tuning" -> recommended.adaptiveTuning;
                case "Multiplayer Client Focus" -> recommended.multiplayerClientFocusEnabled;
                case "Compatibility Guard" -> recommended.compatibilityGuardEnabled;
                default -> fallback;
            };
        }

        /**
         * Integer reset targets; for example, "Particle Cull Distance" resets to CLIENT's 44 even
         * though the cycle list does not contain it.
         */
        private int recommendedInt(String label, int fallback) {
            return switch (label) {
                case "World Tick Interval" -> recommended.worldTickInterval;
                case "Entity AI Interval" -> recommended.entityAiInterval;
                case "Packet Interval" -> recommended.packetInterval;
                case "Particle Cull Distance" -> recommended.particleCullDistanceBlocks;
                case "Particle Spawn Budget" -> recommended.particleMaxSpawnsPerTick;
                case "Ambient Effects Interval" -> recommended.ambientEffectSampleInterval;
                case "Render Spike Threshold" -> recommended.renderSpikeFrameMs;
                case "Crowded Player Threshold" -> recommended.crowdedPlayerThreshold;
                case "Crowded Entity Threshold" -> recommended.crowdedEntityThreshold;
                case "Crowded Async Cap" -> recommended.crowdedAsyncInflightCap;
                case "Crowded Particle Cap" -> recommended.crowdedParticleBudgetCap;
                case "Crowded Ambient Interval" -> recommended.crowdedAmbientSampleInterval;
                case "Adaptive Speed" -> recommended.adaptiveTuneIntervalTicks;
                case "Adaptive Drop Threshold" -> recommended.adaptiveDropThreshold;
                case "Adaptive Min Interval" -> recommended.adaptiveIntervalMin;
                case "Adaptive Max Interval" -> recommended.adaptiveIntervalMax;
                case "Max Async Inflight" -> recommended.maxAsyncInflight;
                case "Dedupe Cache Limit" -> recommended.dedupeCacheLimit;
                case "Dedupe Maintenance" -> recommended.dedupeMaintenanceTicks;
                case "Event Budget" -> recommended.eventBudgetPerTick;
                case "Stats Log Interval" -> recommended.statsLogIntervalSec;
                case "Async Batch Chunk" -> recommended.asyncBatchChunk;
                default -> fallback;
            };
        }

        /**
         * Resetting the profile row sets "CLIENT", the name recommendedConfig stores.
         */
        private String recommendedText(String label, String fallback) {
            return switch (label) {
                case "Optimization Profile" -> recommended.optimizationProfile;
                default -> fallback;
            };
        }

        /**
         * Builds a row that flips a boolean in the draft. Baseline and reset targets are captured
         * when the row is built, which is safe because each rebuild builds the rows again.
         */
        private void addToggleRow(String label, Supplier<Boolean> getter, Consumer<Boolean> setter, boolean markCustom) {
            // The current draft value is the fallback, so a label missing from baselineBoolean
            // counts its value at build time as clean.
            boolean baselineValue = baselineBoolean(label, getter.get());
            boolean resetValue = recommendedBoolean(label, baselineValue);
            rows.add(new Row(
                label,
                () -> getter.get()
                    ? class_2561.method_43470("Enabled").method_27692(class_124.field_1060)
                    : class_2561.method_43470("Disabled").method_27692(class_124.field_1061),
                () -> {
                    // Flips the value, optionally tags the profile as CUSTOM, then recomputes
                    // dirty state; the tag must come first so recomputeDirty can clear it when the
                    // edit is undone.
                    setter.accept(!getter.get());
                    if (markCustom) markProfileCustom();
                    recomputeDirty();
                },
                () -> {
                    // Reset goes to the recommended value, not the saved one, and also tags CUSTOM
                    // when the row is marked that way.
                    setter.accept(resetValue);
                    if (markCustom) markProfileCustom();
                    recomputeDirty();
                },
                () -> getter.get() != baselineValue,
                () -> getter.get() != resetValue,
                buildTooltip(label),
                RowType.TOGGLE
            ));
        }

        /**
         * Builds a row that steps through a fixed list of integers; the formatter only affects the
         * shown text.
         */
        private void addCycleIntRow(String label, int[] values, IntSupplier getter, IntConsumer setter, IntFunction<String> formatter, boolean markCustom) {
            int baselineValue = baselineInt(label, getter.getAsInt());
            int resetValue = recommendedInt(label, baselineValue);
            rows.add(new Row(
                label,
                () -> class_2561.method_43470(formatter.apply(getter.getAsInt())),
                () -> {
                    // Searches the list for the current value; if it is absent, nextIndex stays 0
                    // and the first entry is chosen.
                    int current = getter.getAsInt();
                    int nextIndex = 0;
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] == current) {
                            // Wraps from the last entry back to the first; with {1, 2, 4, 8}, a
                            // value of 8 goes to 1.
                            nextIndex = (i + 1) % values.length;
                            break;
                        }
                    }
                    setter.accept(values[nextIndex]);
                    if (markCustom) markProfileCustom();
                    recomputeDirty();
                },
                () -> {
                    setter.accept(resetValue);
                    if (markCustom) markProfileCustom();
                    recomputeDirty();
                },
                () -> getter.getAsInt() != baselineValue,
                () -> getter.getAsInt() != resetValue,
                buildTooltip(label),
                RowType.CYCLE
            ));
        }

        /**
         * Builds a row that steps through fixed strings, used for the profile name.
         */
        private void addCycleTextRow(String label, String[] values, Supplier<String> getter, Consumer<String> setter, boolean markCustom) {
            String baselineValue = baselineText(label, getter.get());
            String resetValue = recommendedText(label, baselineValue);
            rows.add(new Row(
                label,
                () -> class_2561.method_43470(getter.get()),
                () -> {
                    String current = getter.get();
                    // An unrecognized name (index -1) moves to the first entry instead of failing.
                    int index = Arrays.asList(values).indexOf(current);
                    int next = index < 0 ? 0 : (index + 1) % values.length;
                    setter.accept(values[next]);
                    if (markCustom) markProfileCustom();
                    recomputeDirty();
                },
                () -> {
                    setter.accept(resetValue);
                    if (markCustom) markProfileCustom();
                    recomputeDirty();
                },
                () -> !getter.get().equals(baselineValue),
                () -> !getter.get().equals(resetValue),
                buildTooltip(label),
                RowType.CYCLE
            ));
        }

        /**
         * Builds a one-shot action row: no reset, never dirty; marksDirty decides whether the
         * action is followed by a dirty recompute.
         */
        private void addActionRow(String label, Runnable action, boolean marksDirty, String controlLabel) {
            rows.add(new Row(
                label,
                () -> class_2561.method_43470(controlLabel).method_27692(class_124.field_1065),
                () -> {
                    action.run();
                    if (marksDirty) recomputeDirty();
                },
                null,
                () -> false,
                () -> false,
                buildTooltip(label),
                RowType.ACTION
            ));
        }

        /**
         * Picks tooltip text by label. The "Best" advice is moved onto its own colour-coded line,
         * which render later strips back to plain text and splits at the newline.
         */
        private class_2561 buildTooltip(String label) {
            String text = switch (label) {
                case "Optimization Profile" -> "Cycles CLIENT/ULTRA_MP/SAFE/BALANCED/AGGRESSIVE/CUSTOM. Best crowded-server profile: ULTRA_MP.";
                case "Auto Apply Profile" -> "When Enabled, selected profile preset is applied automatically on startup/load. Best: Enabled for stable client FPS.";
                case "Apply Selected Profile" -> "Applies current profile preset to intervals, budgets, async limits and adaptive tuning values. Best client start: CLIENT.";
                case "Render Pipeline Optimization" -> "Client render pipeline hooks (frame prepare/end). Best client value: Enabled.";
                case "Particle Culling" -> "Drops far-away or excessive particles before they enter the engine queue. Best client value: Enabled.";
                case "World Tick Optimization" -> "Optimizes world tick event processing path. Best client value: Enabled.";
                case "Packet Optimization" -> "Optimizes packet handling on the client. Best client value: Disabled when external network mods already handle it.";
                case "Block Update Optimization" -> "Optimizes handling of block update events and dispatch. Best client value: Enabled.";
                case "Entity AI Batching" -> "Batches entity AI work to smooth CPU load. Best client value: Enabled.";
                case "Memory Deduplication" -> "Deduplicates repeated data to reduce heap pressure and GC spikes. Best client value: Enabled.";
                case "World Tick Interval" -> "How often world tick logic runs. Best client value: 2 ticks (CLIENT profile).";
                case "Entity AI Interval" -> "How often entity AI batching runs. Best client value: 3 ticks (CLIENT profile).";
                case "Packet Interval" -> "How often packet-side sampling runs. Lower reacts faster, higher reduces overhead.";
                case "Particle Cull Distance" -> "Distance where far particles are culled. Reduces rendering load on packed multiplayer.";
                case "Particle Spawn Budget" -> "Maximum particles spawned per tick. Lower = fewer FX but smoother frame times.";
                case "Ambient Effects Interval" -> "How often ambient particle and effect work is evaluated. Higher values cut small visual work.";
                case "Crowded Client Adaptive" -> "Auto-reduces visual effects on crowded servers (40+ players detected).";
                case "Crowded Player Threshold" -> "Player count that activates crowded-server mode.";
                case "Crowded Entity Threshold" -> "Entity count that activates crowded-server mode.";
                case "Crowded Async Cap" -> "Maximum async work allowed while crowded mode is active.";
                case "Crowded Particle Cap" -> "Maximum particles in crowded-server mode.";
                case "Crowded Ambient Interval" -> "Ambient effects interval used while crowded mode is active.";
                case "Render Spike Threshold" -> "Frame time (ms) that triggers emergency render throttling.";
                case "Dedupe Cache Limit" -> "Memory cache for deduplication. Larger = better CPU performance, more RAM used.";
                case "Dedupe Maintenance" -> "How often dedupe maintenance runs. Lower = more upkeep, higher = less background work.";
                case "Event Budget" -> "Maximum event-bus work allowed per tick before deferring more work.";
                case "Stats Log Interval" -> "How often internal stats are logged, in seconds.";
                case "Async Batch Chunk" -> "Batch size used for async work submission.";
                case "Max Async Inflight" -> "Maximum background tasks in flight. Prevents CPU spikes.";
                case "Adaptive Tuning" -> "Auto-adjusts load based on frame drops and server load. Best: Enabled.";
                case "Adaptive Speed", "Adaptive Interval" -> "How quickly the adaptive tuner reacts. Lower = faster response.";
                case "Adaptive Drop Threshold" -> "How many missed or dropped opportunities trigger a stronger adaptive response.";
                case "Adaptive Min Interval" -> "Lowest interval the adaptive tuner may reduce to under pressure.";
                case "Adaptive Max Interval" -> "Highest interval the adaptive tuner may back off to when load is stable.";
                case "Multiplayer Client Focus" -> "Prioritizes client FPS over server throughput on multiplayer.";
                case "Compatibility Guard" -> "Auto-adjusts features for better compatibility with other mods.";
                case "Soft Trim Dedupe Cache" -> "Reduces dedupe cache to 75% without a full clear (faster).";
                case "Clear Dedupe Cache" -> "Completely clears dedupe cache. Use after major scene changes.";
                default -> "Changes this setting.";
            };
            // Matches text such as "hooks (frame prepare/end). Best client value: Enabled.",
            // breaking before "Best".
            if (text.contains(" Best ")) {
                text = text.replace(" Best ", "\n\u00A77Best ");
            } else if (text.contains(". Best: ")) {
                text = text.replace(". Best: ", ".\n\u00A77Best: ");
            }
            return class_2561.method_43470(text);
        }

        /**
         * Tags the draft's profile as CUSTOM on the first edit. The flag is set only when the name
         * actually changes, so later edits neither set it again nor mark a user-chosen CUSTOM as
         * automatic.
         */
        private void markProfileCustom() {
            if (!AleskoniuConfig.OptimizationProfile.CUSTOM.name().equals(draft.optimizationProfile)) {
                draft.optimizationProfile = AleskoniuConfig.OptimizationProfile.CUSTOM.name();
                profileTaggedCustom = true;
            }
        }
    }
}

/*
 * At the start of class_761.method_3279, posts CHUNK_LOAD with no data and, when
 * MEMORY_DEDUPLICATION is on, clears the MemoryDeduplicator cache once it is at least 92% full and
 * 2.5 seconds have passed since the last clear. method_65201 posts CHUNK_LOAD with its class_1923
 * as data, so CHUNK_LOAD listeners receive both kinds and must handle null data.
 */
package com.lanrelin.mixin.client.rendering;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.optimization.memory.MemoryDeduplicator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wrapper for world renderer.
 * Hooks into chunk building lifecycle to integrate with event bus and memory deduplication.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class WorldRendererMixin {

    private static final float DEDUPE_CLEAR_THRESHOLD = 0.92f;
    /**
     * Compared with differences of System.nanoTime, so the cache is cleared at most once per 2.5
     * seconds.
     */
    private static final long DEDUPE_CLEAR_COOLDOWN_NS = 2_500_000_000L;
    private static long lastDedupeClearNs = 0L;

    @Inject(method = "method_3279", at = @At("HEAD"), require = 0)
    private void onChunkUpdateStart(CallbackInfo ci) {
        OptimizationEventBus bus = OptimizationEventBus.getInstance();
        if (bus.hasListeners(OptimizationEventBus.EventType.CHUNK_LOAD)) {
            bus.post(OptimizationEventBus.EventType.CHUNK_LOAD);
        }

        if (AleskoniuConfig.MEMORY_DEDUPLICATION.enabled) {
            MemoryDeduplicator deduplicator = MemoryDeduplicator.getInstance();
            // The floor of 1 keeps a zero maximum from dividing by zero; with maximum 10000 and
            // size 9300 the ratio is 0.93, which clears the cache if the cooldown has run out.
            int maxSize = Math.max(1, deduplicator.getMaxCacheSize());
            float fillRatio = (float) deduplicator.getCacheSize() / maxSize;
            long now = System.nanoTime();

            if (fillRatio >= DEDUPE_CLEAR_THRESHOLD && now - lastDedupeClearNs >= DEDUPE_CLEAR_COOLDOWN_NS) {
                deduplicator.clear();
                lastDedupeClearNs = now;
            }
        }
    }

    @Inject(method = "method_65201", at = @At("HEAD"), require = 0)
    private void onChunkReady(class_1923 chunkPos, CallbackInfo ci) {
        OptimizationEventBus bus = OptimizationEventBus.getInstance();
        if (bus.hasListeners(OptimizationEventBus.EventType.CHUNK_LOAD)) {
            bus.post(OptimizationEventBus.EventType.CHUNK_LOAD, chunkPos);
        }
    }
}

/*
 * Posts RENDER_FRAME_PREPARE and RENDER_FRAME_END around class_761.method_22710 on the
 * OptimizationEventBus, only while RENDER_PIPELINE_OPTIMIZATION is enabled. Each posted event uses
 * one unit of the bus's per-tick budget, and once that is spent post drops these events and counts
 * them in droppedByBudget instead of calling listeners.
 */
package com.lanrelin.mixin.client.rendering;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wrapper for rendering pipeline.
 * Posts render frame events at the start and end of world rendering.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class RenderingPipelineMixin {

    @Inject(method = "method_22710", at = @At("HEAD"), require = 0)
    private void onRenderStart(CallbackInfo ci) {
        if (AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled) {
            OptimizationEventBus bus = OptimizationEventBus.getInstance();
            // post would also return early when there are no listeners, so this check only skips
            // the call.
            if (!bus.hasListeners(OptimizationEventBus.EventType.RENDER_FRAME_PREPARE)) {
                return;
            }
            bus.post(OptimizationEventBus.EventType.RENDER_FRAME_PREPARE);
        }
    }

    /**
     * TAIL targets the method's final return, so an earlier return inside method_22710 would skip
     * the end event.
     */
    @Inject(method = "method_22710", at = @At("TAIL"), require = 0)
    private void onRenderEnd(CallbackInfo ci) {
        if (AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled) {
            OptimizationEventBus bus = OptimizationEventBus.getInstance();
            if (!bus.hasListeners(OptimizationEventBus.EventType.RENDER_FRAME_END)) {
                return;
            }
            bus.post(OptimizationEventBus.EventType.RENDER_FRAME_END);
        }
    }
}

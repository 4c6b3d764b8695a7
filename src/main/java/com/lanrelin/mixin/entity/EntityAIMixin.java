/*
 * Posts sampled AI start and end events to the optimization event bus around each call of
 * method_6275 on class_1355, but only while entity AI batching is enabled. A static counter is
 * bumped only at the head. The tail reuses that count, so it posts for the same calls the head
 * picked as long as the interval setting stays the same.
 */
package com.lanrelin.mixin.entity;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;

import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1355.class)
public class EntityAIMixin {

    /**
     * Static, so a single count is shared by every instance; it advances only in the head hook and
     * is never reset.
     */
    private static long aiTickCounter = 0;

    // GoalSelector.tick()
    @Inject(method = "method_6275", at = @At("HEAD"), require = 0)
    private void onGoalSelectorTick(CallbackInfo ci) {
        if (!AleskoniuConfig.ENTITY_AI_BATCHING.enabled) return;
        OptimizationEventBus eventBus = OptimizationEventBus.getInstance();

        aiTickCounter++;
        // Clamped to at least 1 so a zero or negative setting can't divide by zero; with interval
        // 20, counts 20, 40 and 60 are sampled.
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.entityAiSampleInterval);
        if (aiTickCounter % interval != 0) return;
        if (!eventBus.hasListeners(OptimizationEventBus.EventType.ENTITY_AI_START)) return;
        eventBus.post(OptimizationEventBus.EventType.ENTITY_AI_START);
    }

    @Inject(method = "method_6275", at = @At("TAIL"), require = 0)
    private void onGoalSelectorTickEnd(CallbackInfo ci) {
        if (!AleskoniuConfig.ENTITY_AI_BATCHING.enabled) return;
        OptimizationEventBus eventBus = OptimizationEventBus.getInstance();
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.entityAiSampleInterval);
        // No increment here: with interval 20, a head that raised the count to 40 and posted start
        // is followed by a tail that sees 40 % 20 == 0 and posts end.
        if (aiTickCounter % interval != 0) return;
        if (!eventBus.hasListeners(OptimizationEventBus.EventType.ENTITY_AI_END)) return;
        eventBus.post(OptimizationEventBus.EventType.ENTITY_AI_END);
    }
}

/*
 * Brackets each method_18765 call on class_3218. The head always calls beginTick on the event bus,
 * and the tail always decays CollisionBroadphase, whatever the world tick setting. When that
 * setting is on, a static counter bumped at the head picks every Nth tick to post
 * WORLD_TICK_START. The tail then posts WORLD_TICK_END using the same count. Both events carry the
 * mixin instance, which at runtime is the class_3218 being ticked.
 */
package com.lanrelin.mixin.world;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.optimization.world.CollisionBroadphase;

import java.util.function.BooleanSupplier;

import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3218.class)
public class WorldTickerMixin {

    /**
     * Shared by every class_3218 instance: with interval 2 and two levels ticking alternately, the
     * second level gets counts 2, 4 and 6, so it is the only one sampled.
     */
    private static long worldTickCounter = 0;

    @Inject(method = "method_18765", at = @At("HEAD"), require = 0)
    private void onTickStart(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        OptimizationEventBus eventBus = OptimizationEventBus.getInstance();
        // Runs before the enabled check, so beginTick is called on every tick even with the
        // optimization off.
        eventBus.beginTick();
        if (!AleskoniuConfig.WORLD_TICK_OPTIMIZATION.enabled) return;

        worldTickCounter++;
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.worldTickSampleInterval);
        if (worldTickCounter % interval != 0) return;
        if (!eventBus.hasListeners(OptimizationEventBus.EventType.WORLD_TICK_START)) return;
        eventBus.post(OptimizationEventBus.EventType.WORLD_TICK_START, this);
    }

    @Inject(method = "method_18765", at = @At("TAIL"), require = 0)
    private void onTickEnd(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
        // Decay runs on every tick, whatever the setting; BlockUpdateMixin signals positions to
        // this same broadphase singleton during the tick.
        CollisionBroadphase.getInstance().decay();
        if (!AleskoniuConfig.WORLD_TICK_OPTIMIZATION.enabled) return;
        OptimizationEventBus eventBus = OptimizationEventBus.getInstance();
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.worldTickSampleInterval);
        if (worldTickCounter % interval != 0) return;
        if (!eventBus.hasListeners(OptimizationEventBus.EventType.WORLD_TICK_END)) return;
        eventBus.post(OptimizationEventBus.EventType.WORLD_TICK_END, this);
    }
}

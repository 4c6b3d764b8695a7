/*
 * Hooks both ends of method_8452 on class_1937. The head always signals the position to
 * CollisionBroadphase, whatever the block update setting. When that setting is on, the head also
 * counts the call and posts BLOCK_UPDATE_START with the position on every Nth call. The tail posts
 * BLOCK_UPDATE_END for the same position when the shared count is still a multiple of N. N is
 * worldTickSampleInterval, the same setting WorldTickerMixin uses.
 */
package com.lanrelin.mixin.world;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.optimization.world.CollisionBroadphase;

import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_9904;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1937.class)
public class BlockUpdateMixin {

    /**
     * Static and separate from the world tick counter, even though both are tested against the
     * same interval.
     */
    private static long blockUpdateCounter = 0;

    @Inject(method = "method_8452", at = @At("HEAD"), require = 0)
    private void onBlockUpdateStart(class_2338 pos, class_2248 block, class_9904 orientation, CallbackInfo ci) {
        // Placed before the enabled check, so the broadphase gets every update even when block
        // update optimization is off.
        CollisionBroadphase.getInstance().signalCollision(pos);
        if (!AleskoniuConfig.BLOCK_UPDATE_OPTIMIZATION.enabled) return;
        OptimizationEventBus eventBus = OptimizationEventBus.getInstance();

        blockUpdateCounter++;
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.worldTickSampleInterval);
        if (blockUpdateCounter % interval != 0) return;
        if (!eventBus.hasListeners(OptimizationEventBus.EventType.BLOCK_UPDATE_START)) return;
        eventBus.post(OptimizationEventBus.EventType.BLOCK_UPDATE_START, pos);
    }

    @Inject(method = "method_8452", at = @At("TAIL"), require = 0)
    private void onBlockUpdateEnd(class_2338 pos, class_2248 block, class_9904 orientation, CallbackInfo ci) {
        if (!AleskoniuConfig.BLOCK_UPDATE_OPTIMIZATION.enabled) return;
        OptimizationEventBus eventBus = OptimizationEventBus.getInstance();
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.worldTickSampleInterval);
        // Example with interval 4: the head raises the count to 8 and posts start, then the tail
        // sees 8 % 4 == 0 and posts end for the same pos.
        if (blockUpdateCounter % interval != 0) return;
        if (!eventBus.hasListeners(OptimizationEventBus.EventType.BLOCK_UPDATE_END)) return;
        eventBus.post(OptimizationEventBus.EventType.BLOCK_UPDATE_END, pos);
    }
}

/*
 * Keeps a count of accepted particles: the hook on method_3057 zeroes it, and the hook on
 * method_3058 either cancels the add or counts it. A particle farther than the cull distance from
 * the player is only accepted while under a third of the budget is used, and every add stops once
 * the full budget is used. Both limits are read from RenderingOptimizer on each add.
 */
package com.lanrelin.mixin.client.rendering;

import com.lanrelin.client.rendering.RenderingOptimizer;
import com.lanrelin.config.AleskoniuConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side particle spawn rate limiting.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public class ParticleEngineMixin {

    /**
     * Static, so all class_702 instances share the count, and it only returns to zero when
     * method_3057 runs.
     */
    private static int acceptedParticlesThisTick = 0;

    @Inject(method = "method_3057", at = @At("HEAD"), require = 0)
    private void onParticleTick(CallbackInfo ci) {
        acceptedParticlesThisTick = 0;
    }

    @Inject(method = "method_3058", at = @At("HEAD"), cancellable = true, require = 0)
    private void onAddParticle(class_703 particle, CallbackInfo ci) {
        if (!AleskoniuConfig.PARTICLE_CULLING.enabled) {
            return;
        }

        int budget = RenderingOptimizer.getEffectiveParticleBudgetPerTick();
        int distanceBlocks = RenderingOptimizer.getEffectiveParticleCullDistanceBlocks();
        double distanceSqLimit = (double) distanceBlocks * distanceBlocks;

        class_310 minecraft = class_310.method_1551();
        class_746 player = minecraft.field_1724;
        if (player != null && particle instanceof ParticleAccessor pos) {
            double dx = pos.lanrelin$getX() - player.method_23317();
            double dy = pos.lanrelin$getY() - player.method_23318();
            double dz = pos.lanrelin$getZ() - player.method_23321();
            double distSq = dx * dx + dy * dy + dz * dz;

            // With budget 300 and distance 32, a particle over 32 blocks away is dropped once 100
            // have been accepted; integer division makes the far share 0 for budgets under 3, so
            // far particles are then always dropped.
            if (distSq > distanceSqLimit && acceptedParticlesThisTick >= budget / 3) {
                ci.cancel();
                return;
            }
        }

        if (acceptedParticlesThisTick >= budget) {
            ci.cancel();
            return;
        }

        acceptedParticlesThisTick++;
    }
}

/*
 * Cancels class_703.method_3070 at its start when ParticleBatchingController.shouldThrottleTick
 * finds the particle's squared distance from the player in its throttled range for the current
 * frame count; with no player the method always runs.
 */
package com.lanrelin.mixin.client.rendering;

import com.lanrelin.client.rendering.advanced.ParticleBatchingController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_703;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_703.class, priority = 1100)
public class ParticleTickMixin {

    @Inject(method = "method_3070", at = @At("HEAD"), cancellable = true, require = 0)
    private void lanrelin$throttleFarParticleTick(CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null) {
            return;
        }

        // The cast through Object is how a mixin views its own instance as the target class, which
        // lets it reach the ParticleAccessor methods mixed into class_703.
        class_703 self = (class_703) (Object) this;
        if (self instanceof ParticleAccessor accessor) {
            double dx = accessor.lanrelin$getX() - player.method_23317();
            double dy = accessor.lanrelin$getY() - player.method_23318();
            double dz = accessor.lanrelin$getZ() - player.method_23321();
            if (ParticleBatchingController.shouldThrottleTick(dx * dx + dy * dy + dz * dz)) {
                ci.cancel();
            }
        }
    }
}

/*
 * Lets FluidUpdateOptimizer veto method_15778 on class_3609. The head hook passes the level and
 * position, and when shouldSkipFluidTick returns true it cancels the call, so the original body
 * doesn't run for that position this time. The block and fluid state parameters match the target
 * signature but go unused.
 */
package com.lanrelin.mixin.world;

import com.lanrelin.optimization.world.FluidUpdateOptimizer;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3609;
import net.minecraft.class_3610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1100 differs from the default of 1000 and sets this hook's order among other mixins on
 * class_3609.
 */
@Mixin(value = class_3609.class, priority = 1100)
public class FlowingFluidMixin {

    @Inject(method = "method_15778", at = @At("HEAD"), cancellable = true, require = 0)
    private void lanrelin$throttleFluidUpdates(
            class_3218 level,
            class_2338 pos,
            class_2680 blockState,
            class_3610 fluidState,
            CallbackInfo ci) {
        if (FluidUpdateOptimizer.shouldSkipFluidTick(level, pos)) {
            ci.cancel();
        }
    }
}

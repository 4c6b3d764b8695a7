/*
 * Cancels method_6023 on class_1308 at its head when ServerAiThrottle.shouldSkipAiTick approves it
 * for that mob and its level; when the level isn't a class_3218, the method runs unchanged.
 */
package com.lanrelin.mixin.entity;

import com.lanrelin.optimization.world.ServerAiThrottle;

import net.minecraft.class_1308;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 1100 differs from Mixin's default of 1000, which changes where this head hook is
 * ordered among other mixins on class_1308.
 */
@Mixin(value = class_1308.class, priority = 1100)
public class MobServerAiThrottleMixin {

    @Inject(method = "method_6023", at = @At("HEAD"), cancellable = true, require = 0)
    private void lanrelin$throttleFarAi(CallbackInfo ci) {
        // The double cast through Object is the usual Mixin way to reach the target instance from
        // mixin code.
        class_1308 self = (class_1308) (Object) this;
        if (!(self.method_73183() instanceof class_3218 level)) {
            return;
        }
        if (ServerAiThrottle.shouldSkipAiTick(self, level)) {
            ci.cancel();
        }
    }
}

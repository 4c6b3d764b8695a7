/*
 * Thins out calls to class_638.method_2941 while RENDER_PIPELINE_OPTIMIZATION is on, letting
 * through only every interval-th call, with the interval read from RenderingOptimizer on each
 * call.
 */
package com.lanrelin.mixin.client.rendering;

import com.lanrelin.client.rendering.RenderingOptimizer;
import com.lanrelin.config.AleskoniuConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public class ClientLevelEffectsMixin {

    /**
     * Static, so every class_638 instance shares one count, and it advances only while the flag is
     * on.
     */
    @Unique
    private static long lanrelin$ambientTickCounter = 0L;

    @Inject(method = "method_2941", at = @At("HEAD"), cancellable = true, require = 0)
    private void lanrelin$throttleAmbientEffects(int x, int y, int z, CallbackInfo ci) {
        if (!AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled) {
            return;
        }

        lanrelin$ambientTickCounter++;
        int interval = Math.max(1, RenderingOptimizer.getEffectiveAmbientEffectSampleInterval());
        // With interval 4, calls 4, 8 and 12 run and the rest are cancelled; interval 1 cancels
        // none.
        if (lanrelin$ambientTickCounter % interval != 0L) {
            ci.cancel();
        }
    }
}

/*
 * Injects at the start of class_824.method_74348 and ends the call early with a null result when
 * RenderingOptimizer.shouldCullBlockEntityRender returns true for the given class_2586; otherwise
 * the original method runs unchanged.
 */
package com.lanrelin.mixin.client.rendering;

import com.lanrelin.client.rendering.RenderingOptimizer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_2586;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public class BlockEntityRenderDispatcherMixin {

    /**
     * require = 0 lets loading continue without error if method_74348 is not found, and then no
     * block entity is skipped here.
     */
    @Inject(method = "method_74348", at = @At("HEAD"), cancellable = true, require = 0)
    private <E extends class_2586, S extends class_11954> void lanrelin$skipFarBlockEntities(
            E blockEntity,
            float tickDelta,
            class_11683.class_11792 matricesEntry,
            CallbackInfoReturnable<S> cir) {
        // Culled block entities return a null render state.
        if (RenderingOptimizer.shouldCullBlockEntityRender(blockEntity)) {
            cir.setReturnValue(null);
        }
    }
}

/*
 * Makes class_898.method_3950 return false without running its body for any class_1297 that
 * RenderingOptimizer.shouldCullEntityRender selects; other entities go through the original check.
 * LanrelinMixinPlugin leaves this mixin out when entityculling is loaded.
 */
package com.lanrelin.mixin.client.rendering;

import com.lanrelin.client.rendering.RenderingOptimizer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public class EntityRenderDispatcherMixin {

    @Inject(
        method = "method_3950",
        at = @At("HEAD"),
        cancellable = true,
    require = 0)
    private <E extends class_1297> void lanrelin$skipFarLowValueEntities(
        E entity,
        class_4604 culler,
        double camX,
        double camY,
        double camZ,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (RenderingOptimizer.shouldCullEntityRender(entity)) {
            // Setting the return value on a cancellable callback also cancels the method, so the
            // culler and camera arguments go unused.
            cir.setReturnValue(false);
        }
    }
}

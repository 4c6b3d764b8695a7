/*
 * Exposes three double fields of class_703 as lanrelin$getX, lanrelin$getY and lanrelin$getZ,
 * which ParticleEngineMixin and ParticleTickMixin read to measure distance from the player.
 */
package com.lanrelin.mixin.client.rendering;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_703.class)
public interface ParticleAccessor {
    @Accessor("field_3874")
    double lanrelin$getX();

    @Accessor("field_3854")
    double lanrelin$getY();

    @Accessor("field_3871")
    double lanrelin$getZ();
}

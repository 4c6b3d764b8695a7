/*
 * Counts calls to method_14364 on class_8609 while packet optimization is enabled, and on every
 * Nth call posts a PACKET_SEND event carrying the packet's simple class name. N is
 * packetSampleInterval, clamped to at least 1.
 */
package com.lanrelin.mixin.network;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;

import net.minecraft.class_2596;
import net.minecraft.class_8609;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_8609.class)
public class ServerPacketMixin {

    /**
     * Static and shared by every instance; it only advances while the optimization is enabled.
     */
    private static long packetCounter = 0;

    @Inject(method = "method_14364", at = @At("HEAD"), require = 0)
    private void onPacketSend(class_2596<?> packet, CallbackInfo ci) {
        if (!AleskoniuConfig.PACKET_OPTIMIZATION.enabled) return;
        OptimizationEventBus eventBus = OptimizationEventBus.getInstance();

        packetCounter++;
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.packetSampleInterval);
        if (packetCounter % interval != 0) return;
        // The counter has already advanced, so sampling continues steadily even when nobody is
        // listening.
        if (!eventBus.hasListeners(OptimizationEventBus.EventType.PACKET_SEND)) return;
        // Listeners get only the class name and not the packet object.
        eventBus.post(OptimizationEventBus.EventType.PACKET_SEND, packet.getClass().getSimpleName());
    }

}

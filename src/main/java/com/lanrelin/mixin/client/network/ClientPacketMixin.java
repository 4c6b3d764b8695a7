package com.lanrelin.mixin.client.network;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin for client-side packet handling.  Intercepts the login-packet
 * reception on the client and, at the configured sample interval,
 * posts a PACKET_SEND event when listeners are registered.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class ClientPacketMixin {

    private static long clientPacketCounter = 0;

    /**
     * Intercepts the login packet reception on the client.
     */
    @Inject(method = "method_11120", at = @At("HEAD"), require = 0)
    private void onLoginPacket(CallbackInfo ci) {
        if (!AleskoniuConfig.PACKET_OPTIMIZATION.enabled) return;

        OptimizationEventBus bus = OptimizationEventBus.getInstance();
        // Counts every call while enabled, even when nothing is posted; the counter is static, so
        // all instances share one sequence.
        clientPacketCounter++;

        // A sample interval of zero or below is treated as 1, so the modulo never divides by zero
        // and every call is sampled.
        int interval = Math.max(1, AleskoniuConfig.ADVANCED.packetSampleInterval);
        if (clientPacketCounter % interval != 0) return;

        if (!bus.hasListeners(OptimizationEventBus.EventType.PACKET_SEND)) return;
        bus.post(OptimizationEventBus.EventType.PACKET_SEND, "LoginPacket");
    }
}

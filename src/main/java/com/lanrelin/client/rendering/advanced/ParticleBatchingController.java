/*
 * Skips updates of particles beyond a configured distance on all but every interval-th value of a
 * frame counter that beginFrame advances; ParticleTickMixin supplies the squared distance and
 * cancels the update when shouldThrottleTick returns true.
 */
package com.lanrelin.client.rendering.advanced;

import com.lanrelin.config.AleskoniuConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ParticleBatchingController {
    private static int frameCounter = 0;

    private ParticleBatchingController() {
    }

    public static void beginFrame() {
        frameCounter++;
    }

    public static boolean shouldThrottleTick(double distanceSq) {
        if (!AleskoniuConfig.PARTICLE_BATCHING_TICKING.enabled) {
            return false;
        }

        // The floor of 16 means a setting of 10 still gives a squared threshold of 256.
        int farDistance = Math.max(16, AleskoniuConfig.ADVANCED.particleFarDistanceBlocks);
        if (distanceSq < (double) farDistance * farDistance) {
            return false;
        }

        int interval = Math.max(1, AleskoniuConfig.ADVANCED.particleFarTickInterval);
        // With interval 3, counter values 0, 3 and 6 pass and the rest are throttled; all far
        // particles share one counter, so they update on the same frames.
        return frameCounter % interval != 0;
    }
}

/*
 * Exercises how AleskoniuConfig turns a profile name into concrete settings. applyProfilePreset
 * writes a preset's values, while applyRuntimeSettings re-applies whatever name is stored in
 * ADVANCED.optimizationProfile. CUSTOM keeps hand-set values, every other profile is held under
 * caps, and ULTRA_MP also switches individual features. Tests change the static config in place,
 * so resetConfig after each one is what gives the next test its defaults. The last test shows that
 * save followed by load reproduces the advanced section exactly.
 */
package com.lanrelin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.lanrelin.GameSupport;
import com.lanrelin.config.AleskoniuConfig.OptimizationProfile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProfilesTest {
    @BeforeAll
    static void start() {
        GameSupport.start();
    }

    @AfterEach
    void reset() {
        GameSupport.resetConfig();
    }

    /**
     * Returns the live ADVANCED object, not a copy, so writes through it change what every
     * component reads.
     */
    private static AleskoniuConfig.AdvancedSettings advanced() {
        return AleskoniuConfig.ADVANCED;
    }

    @Test
    void aPresetFillsItsValuesAndCustomKeepsHandSetOnes() {
        // The SAFE preset sets a world tick sample interval of 4, a cache limit of 32768 and an
        // adaptive minimum of 2, and stores its own name back as "SAFE".
        AleskoniuConfig.applyProfilePreset(OptimizationProfile.SAFE);
        assertEquals("SAFE", advanced().optimizationProfile);
        assertEquals(4, advanced().worldTickSampleInterval);
        assertEquals(32_768, advanced().dedupeCacheLimit);
        assertEquals(2, advanced().adaptiveIntervalMin);

        // Switching to CUSTOM first is what lets the values below survive applyRuntimeSettings.
        // That includes 3000 inflight tasks, well above the 640 cap the other profiles are held
        // to, and packet optimization forced on.
        advanced().optimizationProfile = "CUSTOM";
        advanced().worldTickSampleInterval = 9;
        advanced().maxAsyncInflightTasks = 3000;
        AleskoniuConfig.PACKET_OPTIMIZATION.enabled = true;
        AleskoniuConfig.applyRuntimeSettings();
        assertEquals(9, advanced().worldTickSampleInterval);
        assertEquals(3000, advanced().maxAsyncInflightTasks);
        assertTrue(AleskoniuConfig.PACKET_OPTIMIZATION.enabled);
    }

    @Test
    void everyProfileButCustomIsCapped() {
        // Profiles are set by their enum name, so applyRuntimeSettings must accept names exactly
        // as the enum spells them.
        for (OptimizationProfile profile : OptimizationProfile.values()) {
            if (profile == OptimizationProfile.CUSTOM) {
                continue;
            }
            advanced().optimizationProfile = profile.name();
            AleskoniuConfig.applyRuntimeSettings();
            // The profile name is the failure message, so a broken cap says which profile caused
            // it.
            assertTrue(advanced().eventPostBudgetPerTick <= 7500, profile.name());
            assertTrue(advanced().maxAsyncInflightTasks <= 640, profile.name());
            assertTrue(advanced().particleMaxSpawnsPerTick <= 900, profile.name());
        }
        // After the loop the settings come from the last non-CUSTOM profile applied. That profile
        // sits exactly at the 640 and 7500 caps.
        assertEquals(640, advanced().maxAsyncInflightTasks);
        assertEquals(7500, advanced().eventPostBudgetPerTick);
    }

    @Test
    void theMultiplayerFocusSwitchesFeaturesUnderClientButNotBalanced() {
        // These start opposite to what ULTRA_MP wants. The assertions then show the profile
        // turning packet and block update optimization off, turning particle culling on, and
        // lowering the ambient sample interval from 6 to 2.
        AleskoniuConfig.PACKET_OPTIMIZATION.enabled = true;
        AleskoniuConfig.PARTICLE_CULLING.enabled = false;
        advanced().ambientEffectSampleInterval = 6;
        advanced().optimizationProfile = "ULTRA_MP";
        AleskoniuConfig.applyRuntimeSettings();
        assertFalse(AleskoniuConfig.PACKET_OPTIMIZATION.enabled);
        assertFalse(AleskoniuConfig.BLOCK_UPDATE_OPTIMIZATION.enabled);
        assertTrue(AleskoniuConfig.PARTICLE_CULLING.enabled);
        assertEquals(2, advanced().ambientEffectSampleInterval);

        // BALANCED leaves packet optimization alone, so the flag switched back on stays on.
        AleskoniuConfig.PACKET_OPTIMIZATION.enabled = true;
        advanced().optimizationProfile = "BALANCED";
        AleskoniuConfig.applyRuntimeSettings();
        assertTrue(AleskoniuConfig.PACKET_OPTIMIZATION.enabled);
    }

    @Test
    void saveThenLoadGivesTheSameSettings() {
        // Under CUSTOM, values such as 2000 particle spawns, above the 900 the capped profiles
        // allow, must survive save and load unchanged.
        advanced().optimizationProfile = "CUSTOM";
        advanced().fluidFarDistanceBlocks = 100;
        advanced().particleMaxSpawnsPerTick = 2000;
        AleskoniuConfig.FLUID_UPDATE_OPTIMIZATION.debugLogging = true;
        AleskoniuConfig.save();
        // Comparing Gson output of the whole advanced section before and after the load checks
        // every field without listing them.
        Gson gson = new Gson();
        String saved = gson.toJson(advanced());

        AleskoniuConfig.load();
        assertEquals(saved, gson.toJson(advanced()));
        // debugLogging sits in a different section from advanced settings, so it needs its own
        // check.
        assertTrue(AleskoniuConfig.FLUID_UPDATE_OPTIMIZATION.debugLogging);
        assertEquals(100, advanced().fluidFarDistanceBlocks);
    }
}

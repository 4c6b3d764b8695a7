package com.lanrelin;

import com.lanrelin.optimization.AleskoniuOptimizer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main initialization
 */
public class AleskoniuMod implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin");

    /**
     * Runs after ConfigLoader, so the optimizer's listeners start with the loaded settings.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("Lanrelin main initialization");

        // Registers the optimizer's listeners on the event bus
        new AleskoniuOptimizer();
    }
}

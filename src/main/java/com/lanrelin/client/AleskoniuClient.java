/*
 * Client entry point: when the Fabric loader starts the client side, it logs one startup line and
 * then calls the rendering optimizer's init, which registers its event-bus listeners once.
 */
package com.lanrelin.client;

import com.lanrelin.client.rendering.RenderingOptimizer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side initialization
 */
@Environment(EnvType.CLIENT)
public class AleskoniuClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.client");

    @Override
    public void onInitializeClient() {
        LOGGER.info("Lanrelin Client side initialization");

        // Initialize rendering optimizations
        RenderingOptimizer.init();
    }
}

/*
 * Fabric ModInitializer that logs a debug line and then calls AleskoniuConfig.load() from
 * onInitialize, so the settings the mixins read are loaded at mod initialization.
 */
package com.lanrelin.config;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config loader for Lanrelin mod
 */
public class ConfigLoader implements ModInitializer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("lanrelin.config-loader");
    
    @Override
    public void onInitialize() {
        LOGGER.debug("Pre-loading Lanrelin configuration...");
        AleskoniuConfig.load();
    }
}

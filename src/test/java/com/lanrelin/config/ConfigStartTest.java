/*
 * Checks that initializing the config on a game directory writes a complete config file and pushes
 * the chosen profile's limits into the shared singletons. It also checks that loading an existing
 * file clamps out-of-range numbers, and that an unparsable file falls back to every default.
 * GameSupport.start runs once before the class. GameSupport.resetConfig runs after each test
 * because the AleskoniuConfig sections are static and shared by every test in the run. Assertions
 * read those sections and the singletons' getters directly, so they depend on the load having
 * already pushed its values.
 */
package com.lanrelin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.lanrelin.GameSupport;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.optimization.async.AsyncTaskManager;
import com.lanrelin.optimization.memory.MemoryDeduplicator;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigStartTest {
    @BeforeAll
    static void start() {
        GameSupport.start();
    }

    @AfterEach
    void reset() {
        GameSupport.resetConfig();
    }

    @Test
    void aFreshGameDirGetsEveryKeyAndTheClientProfileIsApplied() throws Exception {
        // Deleting the file first makes onInitialize start from no file, so what it writes comes
        // from defaults alone.
        Files.deleteIfExists(GameSupport.configFile());
        new ConfigLoader().onInitialize();

        JsonObject root = JsonParser.parseString(Files.readString(GameSupport.configFile())).getAsJsonObject();
        assertEquals(12, root.size());
        assertEquals(Set.of("enabled", "debug_logging"), root.getAsJsonObject("fluid_update_optimization").keySet());
        Set<String> advancedKeys = new TreeSet<>();
        // Builds the expected advanced key set from each public field's SerializedName. A public
        // field with no annotation would make getAnnotation return null and fail here, and a field
        // missing from the written file fails the comparison below.
        for (Field field : AleskoniuConfig.AdvancedSettings.class.getFields()) {
            advancedKeys.add(field.getAnnotation(SerializedName.class).value());
        }
        assertEquals(advancedKeys, new TreeSet<>(root.getAsJsonObject("advanced_settings").keySet()));

        // With no file the profile is CLIENT, which gives 288 inflight tasks and turns packet
        // optimization off. The same limits must appear in MemoryDeduplicator, AsyncTaskManager
        // and the event bus, so the load has to end by applying runtime settings.
        assertEquals("CLIENT", AleskoniuConfig.ADVANCED.optimizationProfile);
        assertEquals(288, AleskoniuConfig.ADVANCED.maxAsyncInflightTasks);
        assertFalse(AleskoniuConfig.PACKET_OPTIMIZATION.enabled);
        assertEquals(65_536, MemoryDeduplicator.getInstance().getMaxCacheSize());
        assertEquals(288, AsyncTaskManager.getInstance().getMaxInflightTasks());
        assertEquals(5_200, OptimizationEventBus.getInstance().getEventBudgetPerTick());
    }

    @Test
    void anExistingFileIsReadAndClampedAndAnUnreadableOneGivesTheDefaults() throws Exception {
        // Only two sections are written, so every other key must keep its default through the
        // load.
        Files.writeString(GameSupport.configFile(), """
            {"memory_deduplication": {"enabled": false},
             "advanced_settings": {"optimization_profile": "custom", "max_async_inflight_tasks": 99999,
                                   "fluid_update_interval": 7, "ai_far_interval": 0, "dedupe_cache_limit": 10}}
            """);
        AleskoniuConfig.load();
        assertFalse(AleskoniuConfig.MEMORY_DEDUPLICATION.enabled);
        // Lowercase "custom" comes back as "CUSTOM". Under CUSTOM hand-set values are kept, so the
        // results show only the clamps: 99999 is capped to 4096, ai_far_interval 0 is raised to 1,
        // 7 is in range and kept, and a cache limit of 10 becomes 2048.
        assertEquals("CUSTOM", AleskoniuConfig.ADVANCED.optimizationProfile);
        assertEquals(4096, AleskoniuConfig.ADVANCED.maxAsyncInflightTasks);
        assertEquals(7, AleskoniuConfig.ADVANCED.fluidUpdateInterval);
        assertEquals(1, AleskoniuConfig.ADVANCED.aiFarInterval);
        assertEquals(2048, MemoryDeduplicator.getInstance().getMaxCacheSize());

        // Load must not throw on an unparsable file; instead every value returns to its default,
        // including enabled deduplication, the CLIENT profile, 288 tasks and a fluid interval of
        // 2.
        Files.writeString(GameSupport.configFile(), "{ not json");
        AleskoniuConfig.load();
        assertTrue(AleskoniuConfig.MEMORY_DEDUPLICATION.enabled);
        assertEquals("CLIENT", AleskoniuConfig.ADVANCED.optimizationProfile);
        assertEquals(288, AleskoniuConfig.ADVANCED.maxAsyncInflightTasks);
        assertEquals(2, AleskoniuConfig.ADVANCED.fluidUpdateInterval);
    }
}

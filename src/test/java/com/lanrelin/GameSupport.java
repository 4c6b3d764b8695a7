package com.lanrelin;

import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.events.OptimizationEventBus.EventType;
import com.lanrelin.events.OptimizationEventBus.OptimizationEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The game as the tests meet it: the Fabric stand-in starts the mod once per test JVM (the
 * surefire JVM runs with the host's java agent, so the mixins are applied) in a temporary game
 * dir. Events that tests want to see are recorded by one listener per type.
 */
public final class GameSupport {
    public static final Path GAME_DIR;
    private static final Map<EventType, List<OptimizationEvent>> RECORDED = new EnumMap<>(EventType.class);

    static {
        try {
            GAME_DIR = Files.createTempDirectory("lanrelin-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FabricLoader.getInstance().start(GAME_DIR);
    }

    private GameSupport() {
    }

    /** Starts the game, once. */
    public static void start() {
    }

    public static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("lanrelin.json");
    }

    /** Back to the settings of a fresh start: the config file goes and the mod loads again. */
    public static void resetConfig() {
        try {
            Files.deleteIfExists(configFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        AleskoniuConfig.load();
    }

    /** The events of this type posted since the last clear; the first call subscribes. */
    public static synchronized List<OptimizationEvent> recorded(EventType type) {
        return RECORDED.computeIfAbsent(type, key -> {
            List<OptimizationEvent> events = new ArrayList<>();
            OptimizationEventBus.getInstance().subscribe(key, events::add);
            return events;
        });
    }

    public static synchronized void clearRecorded() {
        RECORDED.values().forEach(List::clear);
    }
}

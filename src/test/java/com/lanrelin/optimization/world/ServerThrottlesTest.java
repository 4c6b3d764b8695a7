/*
 * Tests distance throttling on a class_3218. class_1308 instances from mob() and class_3609 fluid
 * calls far from any class_1657 run only at intervals, and a dense chunk slows mob AI. Results of
 * the nearest-player search are cached per chunk and later pruned. Each test works at its own x
 * offset, so chunk-keyed state in static structures does not overlap between tests. resetConfig
 * after each test undoes config changes such as switching throttling off.
 */
package com.lanrelin.optimization.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelin.GameSupport;
import com.lanrelin.config.AleskoniuConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3609;
import net.minecraft.class_3610;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerThrottlesTest {
    private final class_3218 level = new class_3218();

    @BeforeAll
    static void start() {
        GameSupport.start();
    }

    @AfterEach
    void reset() {
        GameSupport.resetConfig();
    }

    /**
     * Calls method_18765 the given number of times; the tests count each call as one tick.
     */
    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            level.method_18765(() -> true);
        }
    }

    private class_1308 mob(double x) {
        return new class_1308(level, x, 64, 0);
    }

    @Test
    void farMobsRunTheirAiAtTheirIntervalAndMobsBesideAPlayerEveryTick() {
        // Distances to the player are 1, 30 and 100 blocks. Over 10 ticks they give 10, 5 and 2 AI
        // runs, and the far mob's goalSelector runs on the same 2 ticks.
        new class_1657(level, 100_000, 64, 0);
        class_1308 near = mob(100_001);
        class_1308 mid = mob(100_030);
        class_1308 far = mob(100_100);
        tick(10);
        assertEquals(List.of(10, 5, 2), List.of(near.aiTicks, mid.aiTicks, far.aiTicks));
        assertEquals(2, far.goalSelector.ticks);
    }

    @Test
    void theIntervalIsWorkedOutAgainAfterItsDelay() {
        // The interval is picked on the first tick, when no player is near. For the next 19 ticks
        // the mob runs only 4 times despite the player beside it, then once recomputed it runs
        // every tick: 4 + 5 = 9.
        class_1308 mob = mob(110_000);
        tick(1);
        new class_1657(level, 110_001, 64, 0);
        tick(19);
        assertEquals(4, mob.aiTicks);
        tick(5);
        assertEquals(9, mob.aiTicks);
    }

    @Test
    void aMobInADenseChunkRunsAtMostEverySecondTick() {
        new class_1657(level, 120_000, 64, 0);
        class_1308 mob = mob(120_001);
        // Forty updates at the mob's block make its chunk dense. It then runs on 5 of 10 ticks
        // even with a player one block away.
        for (int i = 0; i < 40; i++) {
            level.method_8452(mob.method_24515(), null, null);
        }
        tick(10);
        assertEquals(5, mob.aiTicks);
    }

    @Test
    void mobsOffServerLevelsOrWithThrottlingOffSkipNothing() {
        // A mob in a class_638 is ticked directly and runs all 10 times. The far mob, with
        // AI_DISTANCE_THROTTLING off, also runs all 10.
        class_1308 client = new class_1308(new class_638(), 130_000, 64, 0);
        for (int i = 0; i < 10; i++) {
            client.tick();
        }
        AleskoniuConfig.AI_DISTANCE_THROTTLING.enabled = false;
        class_1308 far = mob(130_100);
        tick(10);
        assertEquals(List.of(10, 10), List.of(client.aiTicks, far.aiTicks));
    }

    @Test
    void farFluidTicksRunOnlyOnIntervalTicksAndNearOnesAlways() {
        new class_1657(level, 140_000, 64, 0);
        class_3609 near = new class_3609();
        class_3609 far = new class_3609();
        // Ticking before each fluid call means every call sees the tick just started. The near
        // fluid runs on all 8 ticks, the far one on 4.
        for (int i = 0; i < 8; i++) {
            tick(1);
            fluid(near, 140_001);
            fluid(far, 141_000);
        }
        assertEquals(List.of(8, 4), List.of(near.fluidTicks, far.fluidTicks));
    }

    @Test
    void oneSearchPerChunkServesTheNextThreeTicks() {
        class_3609 fluid = new class_3609();
        List<Integer> runs = new ArrayList<>();
        // All five x values fall in one chunk. The first search finds no player and is cached, so
        // the player added just after is not seen for three ticks, during which the fluid runs
        // only on interval ticks. A fresh search on the fifth tick finds the player, giving runs
        // of 0, 1, 1, 2, 3.
        for (int i = 0; i < 5; i++) {
            tick(1);
            fluid(fluid, 150_000 + i);
            runs.add(fluid.fluidTicks);
            if (i == 0) {
                new class_1657(level, 150_000, 64, 0);
            }
        }
        assertEquals(List.of(0, 1, 1, 2, 3), runs);
    }

    @Test
    void staleChunkSearchesArePrunedAtTheDefaultInterval() throws ReflectiveOperationException {
        class_3609 fluid = new class_3609();
        tick(1);
        // Positions 16 blocks apart give 1100 distinct chunks in one tick, followed by 200 more
        // ticks, each at a new chunk.
        for (int i = 0; i < 1100; i++) {
            fluid(fluid, 160_000 + 16 * i);
        }
        for (int i = 0; i < 200; i++) {
            tick(1);
            fluid(fluid, 200_000 + 16 * i);
        }
        // Reads the private static CHUNK_PLAYER_CACHES map from level to per-chunk cache. Fewer
        // than 1100 entries means stale chunks were pruned within 200 ticks at default settings.
        Field caches = FluidUpdateOptimizer.class.getDeclaredField("CHUNK_PLAYER_CACHES");
        caches.setAccessible(true);
        assertTrue(((Map<?, ?>) ((Map<?, ?>) caches.get(null)).get(level)).size() < 1100);
    }

    private void fluid(class_3609 fluid, int x) {
        fluid.method_15778(level, new class_2338(x, 64, 0), new class_2680(), new class_3610());
    }
}

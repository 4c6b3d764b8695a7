/*
 * Checks which bus events the server hooks post, and when. World ticks post START and END carrying
 * the level at the sample interval. Neighbour updates from method_8452 are counted per chunk in
 * CollisionBroadphase and post their positions. Goal selector ticks and sent packets post at their
 * own sample intervals. One logging subscriber for seven event types is added once; each test
 * first begins a tick and clears the log, so earlier events and budget use don't show. With the
 * profile left at its default nothing is posted for AI, packets or block updates, so tests
 * expecting those events enable the feature first.
 */
package com.lanrelin.server;

import static com.lanrelin.events.OptimizationEventBus.EventType.BLOCK_UPDATE_END;
import static com.lanrelin.events.OptimizationEventBus.EventType.BLOCK_UPDATE_START;
import static com.lanrelin.events.OptimizationEventBus.EventType.ENTITY_AI_END;
import static com.lanrelin.events.OptimizationEventBus.EventType.ENTITY_AI_START;
import static com.lanrelin.events.OptimizationEventBus.EventType.PACKET_SEND;
import static com.lanrelin.events.OptimizationEventBus.EventType.WORLD_TICK_END;
import static com.lanrelin.events.OptimizationEventBus.EventType.WORLD_TICK_START;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelin.GameSupport;
import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.events.OptimizationEventBus.EventType;
import com.lanrelin.events.OptimizationEventBus.OptimizationEvent;
import com.lanrelin.optimization.world.CollisionBroadphase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1355;
import net.minecraft.class_2338;
import net.minecraft.class_2596;
import net.minecraft.class_3218;
import net.minecraft.class_8609;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerHooksTest {
    private static final OptimizationEventBus BUS = OptimizationEventBus.getInstance();
    /**
     * Static, so the subscription made once in start keeps writing to this same list for every
     * test instance.
     */
    private static final List<OptimizationEvent> LOG = Collections.synchronizedList(new ArrayList<>());
    private final class_3218 level = new class_3218();

    /**
     * Carries no data; its simple class name is what the packet hook posts.
     */
    static final class PingPacket implements class_2596<Object> {
    }

    @BeforeAll
    static void start() {
        GameSupport.start();
        for (EventType type : List.of(WORLD_TICK_START, WORLD_TICK_END, BLOCK_UPDATE_START, BLOCK_UPDATE_END,
                ENTITY_AI_START, ENTITY_AI_END, PACKET_SEND)) {
            BUS.subscribe(type, LOG::add);
        }
    }

    @BeforeEach
    void clear() {
        // beginTick first, so budget used by earlier tests cannot cause drops here.
        BUS.beginTick();
        LOG.clear();
    }

    @AfterEach
    void reset() {
        GameSupport.resetConfig();
    }

    private static List<Object> data(EventType type) {
        return LOG.stream().filter(e -> e.getEventType() == type).map(OptimizationEvent::getRawData).toList();
    }

    private static List<EventType> types() {
        return LOG.stream().map(OptimizationEvent::getEventType).toList();
    }

    private void tick() {
        level.method_18765(() -> true);
    }

    /**
     * Asks the singleton broadphase about the block at y 64 in the chunk containing x and z.
     */
    private static boolean dense(int x, int z) {
        return CollisionBroadphase.getInstance().isDense(new class_2338(x, 64, z));
    }

    /**
     * Spreads updates over x to x + 15. Every x used here is a multiple of 16, so all updates land
     * in one chunk.
     */
    private void updates(int count, int x, int z) {
        for (int i = 0; i < count; i++) {
            level.method_8452(new class_2338(x + i % 16, 64, z), null, null);
        }
    }

    @Test
    void aServerTickPostsStartAndEndWithTheLevelAtTheSampleInterval() {
        // An interval of 3 over 9 ticks gives three START/END pairs, each carrying the level.
        // Tuning is off so the interval cannot change mid-test.
        AleskoniuConfig.ADVANCED.worldTickSampleInterval = 3;
        AleskoniuConfig.ADVANCED.adaptiveTuningEnabled = false;
        for (int i = 0; i < 9; i++) {
            tick();
        }
        assertEquals(List.of(WORLD_TICK_START, WORLD_TICK_END, WORLD_TICK_START, WORLD_TICK_END,
                WORLD_TICK_START, WORLD_TICK_END), types());
        assertEquals(List.of(level, level, level), data(WORLD_TICK_START));
        assertEquals(data(WORLD_TICK_START), data(WORLD_TICK_END));
    }

    @Test
    void everyTickResetsTheBudgetAndDecaysTheBroadphaseEvenWithSamplingOff() {
        AleskoniuConfig.WORLD_TICK_OPTIMIZATION.enabled = false;
        // Twenty-four updates make the chunk dense. Posting one more than the budget, with LOG
        // subscribed, guarantees drops before the tick.
        updates(24, 160_000, 0);
        assertTrue(dense(160_000, 0));
        for (int i = 0; i <= BUS.getEventBudgetPerTick(); i++) {
            BUS.post(PACKET_SEND, "filler");
        }
        long dropped = BUS.getDroppedByBudget();
        LOG.clear();
        // Even with world tick sampling off, the tick begins a new budget: the next post is
        // delivered and the drop counter stays the same. The tick also decays the broadphase count
        // below the density threshold, and posts no world tick events.
        tick();
        BUS.post(PACKET_SEND, "after the tick");
        assertEquals(List.of("after the tick"), data(PACKET_SEND));
        assertEquals(List.of(PACKET_SEND), types());
        assertEquals(dropped, BUS.getDroppedByBudget());
        assertFalse(dense(160_000, 0));
    }

    @Test
    void neighbourUpdatesMakeTheirChunkDenseAndPostTheirPosition() {
        AleskoniuConfig.BLOCK_UPDATE_OPTIMIZATION.enabled = true;
        AleskoniuConfig.ADVANCED.worldTickSampleInterval = 2;
        // Twenty-three updates leave the chunk below the threshold and the 24th makes it dense.
        // The check at (170_015, 15) hits the same chunk as (170_000, 0). With
        // worldTickSampleInterval at 2, the 24 updates post 12 matching START/END pairs, all in
        // chunk x 10_625, while neighbourUpdates shows each update still ran.
        updates(23, 170_000, 0);
        assertFalse(dense(170_015, 15));
        updates(1, 170_000, 0);
        assertTrue(dense(170_015, 15));
        assertEquals(24, level.neighbourUpdates);
        List<Object> positions = data(BLOCK_UPDATE_START);
        assertEquals(12, positions.size());
        assertEquals(positions, data(BLOCK_UPDATE_END));
        assertTrue(positions.stream().allMatch(p -> p instanceof class_2338 pos && pos.method_10263() / 16 == 10_625));
    }

    @Test
    void chunksAreCountedApartAndNothingCountsWithTheBroadphaseOff() {
        // Only chunk (-180_000, -1) turns dense. The chunk 16 blocks east stays clear, and so does
        // z 0, which falls in the next chunk from z -1.
        updates(24, -180_000, -1);
        assertTrue(dense(-180_000, -1));
        assertFalse(dense(-179_984, -1));
        assertFalse(dense(-180_000, 0));
        // With the broadphase off, isDense reports false. Updates made while it is off are not
        // counted, so turning it back on shows no density.
        AleskoniuConfig.FAST_COLLISION_BROADPHASE.enabled = false;
        assertFalse(dense(-180_000, -1));
        updates(24, 190_000, 0);
        AleskoniuConfig.FAST_COLLISION_BROADPHASE.enabled = true;
        assertFalse(dense(190_000, 0));
    }

    @Test
    void goalSelectorTicksPostAiStartThenEndAtTheSampleInterval() {
        AleskoniuConfig.ENTITY_AI_BATCHING.enabled = true;
        AleskoniuConfig.ADVANCED.entityAiSampleInterval = 3;
        class_1355 goals = new class_1355();
        List<Integer> seenAt = new ArrayList<>();
        // These listeners record goals.ticks at each event. Gaps of 1 and then 2 show START is
        // posted before a sampled tick's body runs and END after it, with the next sample three
        // ticks on.
        BUS.subscribe(ENTITY_AI_START, e -> seenAt.add(goals.ticks));
        BUS.subscribe(ENTITY_AI_END, e -> seenAt.add(goals.ticks));
        for (int i = 0; i < 6; i++) {
            goals.method_6275();
        }
        assertEquals(6, goals.ticks);
        assertEquals(List.of(ENTITY_AI_START, ENTITY_AI_END, ENTITY_AI_START, ENTITY_AI_END), types());
        assertEquals(List.of(1, 2), List.of(seenAt.get(1) - seenAt.get(0), seenAt.get(2) - seenAt.get(1)));
    }

    @Test
    void sentPacketsPostTheirSimpleClassNameAtTheSampleInterval() {
        // An interval of 2 over 4 packets posts the name twice, while all 4 packets are still
        // sent.
        AleskoniuConfig.PACKET_OPTIMIZATION.enabled = true;
        AleskoniuConfig.ADVANCED.packetSampleInterval = 2;
        class_8609 handler = new class_8609();
        for (int i = 0; i < 4; i++) {
            handler.method_14364(new PingPacket());
        }
        assertEquals(4, handler.packetsSent);
        assertEquals(List.of("PingPacket", "PingPacket"), data(PACKET_SEND));
    }

    @Test
    void theClientProfileLeavesAiPacketAndBlockUpdateHooksSilent() {
        // Each of the three hooked actions still runs 3 times, but nothing is posted.
        class_1355 goals = new class_1355();
        class_8609 handler = new class_8609();
        for (int i = 0; i < 3; i++) {
            goals.method_6275();
            handler.method_14364(new PingPacket());
            updates(1, 200_000, 0);
        }
        assertEquals(List.of(3, 3, 3), List.of(goals.ticks, handler.packetsSent, level.neighbourUpdates));
        assertEquals(List.of(), types());
    }
}

/*
 * Exercises the mod's hooks in the game's client classes. Each test puts a level and a player at
 * the origin on the shared client, then drives particles, entities, packets and frames. It reads
 * RenderingOptimizer's effective values and its runtime summary, whose first word names the active
 * modes such as NORMAL, SPIKE, CHUNK and CROWD. A frame is a bus tick followed by
 * renderer.method_22710, and the governors are timed by the wall clock, so tests sleep to make
 * slow frames or to wait out holds. Config changes are undone after each test, but governor state
 * carries over between tests, which the fixed order allows for.
 */
package com.lanrelin.client.rendering;

import static com.lanrelin.config.AleskoniuConfig.ADVANCED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelin.GameSupport;
import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.events.OptimizationEventBus;
import com.lanrelin.events.OptimizationEventBus.EventType;
import com.lanrelin.events.OptimizationEventBus.OptimizationEvent;
import com.lanrelin.optimization.async.AsyncTaskManager;
import com.lanrelin.optimization.memory.MemoryDeduplicator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.class_11683;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2580;
import net.minecraft.class_2586;
import net.minecraft.class_2597;
import net.minecraft.class_2640;
import net.minecraft.class_310;
import net.minecraft.class_4604;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_824;
import net.minecraft.class_898;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The order only shares the governors' holds between tests, to keep the run short. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientHooksTest {
    private static final class_310 MC = class_310.method_1551();
    /**
     * x 100 is beyond every cull distance these tests check from a player at the origin.
     */
    private static final class_2338 FAR = new class_2338(100, 64, 0);
    private final class_761 renderer = new class_761();
    private final class_638 level = new class_638();
    private final class_746 player = new class_746(level, 0, 64, 0);

    /**
     * These differ from class_2586 only in their class and sit at FAR, yet they are expected to be
     * drawn.
     */
    static class Beacon extends class_2586 { Beacon() { super(FAR); } }
    static class Conduit extends class_2586 { Conduit() { super(FAR); } }
    static class EndGateway extends class_2586 { EndGateway() { super(FAR); } }
    static class NetherPortal extends class_2586 { NetherPortal() { super(FAR); } }

    @BeforeAll
    static void start() {
        GameSupport.start();
    }

    @BeforeEach
    void enterLevel() {
        MC.field_1687 = level;
        // The hooks below measure distances from this player at 0, 64, 0.
        MC.field_1724 = player;
    }

    @AfterEach
    void leaveLevel() {
        // Cleared so that a later test does not find this test's level and player on the shared
        // client.
        MC.field_1724 = null;
        MC.field_1687 = null;
        GameSupport.resetConfig();
    }

    @Test
    @Order(1)
    void loginPacketPostsAtTheSampleInterval() {
        // Subscribing happens before the clear, so the list is kept while events from earlier
        // tests are dropped.
        List<OptimizationEvent> sent = GameSupport.recorded(EventType.PACKET_SEND);
        GameSupport.clearRecorded();
        class_634 handler = new class_634();
        // With packet optimization off the handler still runs, but nothing is posted.
        handler.method_11120(null);
        assertTrue(sent.isEmpty());
        AleskoniuConfig.PACKET_OPTIMIZATION.enabled = true;
        for (int i = 0; i < 2 * ADVANCED.packetSampleInterval; i++) {
            handler.method_11120(null);
        }
        // One event is posted per sample interval: with an interval of 8, sixteen calls post two.
        assertEquals(2, sent.size());
        assertEquals("LoginPacket", sent.get(1).getRawData());
        // Every call reaches the handler, 1 + 2 × interval in all, so sampling only thins the
        // events.
        assertEquals(1 + 2 * ADVANCED.packetSampleInterval, handler.loginPackets);
    }

    @Test
    @Order(2)
    void ambientEffectsRunOnceAnInterval() {
        int interval = RenderingOptimizer.getEffectiveAmbientEffectSampleInterval();
        assertTrue(interval > 1);
        for (int i = 0; i < 3 * interval; i++) {
            level.method_2941(0, 64, 0);
        }
        // With an interval above 1, only one call in each interval runs the effect: three
        // intervals give three.
        assertEquals(3, level.ambientEffects);
        AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled = false;
        level.method_2941(0, 64, 0);
        level.method_2941(0, 64, 0);
        // With the render pipeline off, every call runs, adding two.
        assertEquals(5, level.ambientEffects);
    }

    @Test
    @Order(3)
    void particlesPastTheBudgetAreRefused() {
        class_702 engine = new class_702();
        int budget = RenderingOptimizer.getEffectiveParticleBudgetPerTick();
        // method_3057 starts a fresh budget, as the second call lets one more particle in.
        engine.method_3057();
        add(engine, budget + 1, 0);
        assertEquals(budget, engine.particles.size());
        engine.method_3057();
        add(engine, 1, 0);
        assertEquals(budget + 1, engine.particles.size());
    }

    @Test
    @Order(3)
    void farParticlesAreRefusedOnceAThirdIsUsedUnlessNoPlayerOrCullingOff() {
        class_702 engine = new class_702();
        int budget = RenderingOptimizer.getEffectiveParticleBudgetPerTick();
        int far = RenderingOptimizer.getEffectiveParticleCullDistanceBlocks() + 1;
        engine.method_3057();
        add(engine, 1, far);
        // The first far particle is taken while none of the budget is used, and the near ones then
        // fill it up to a third, integer-divided: with a budget of 300, one far and 99 near make
        // 100.
        add(engine, budget / 3 - 1, 0);
        add(engine, 1, far);
        // Once a third is used the second far particle is refused, while a near one is still
        // taken.
        assertEquals(budget / 3, engine.particles.size());
        add(engine, 1, 0);
        assertEquals(budget / 3 + 1, engine.particles.size());

        MC.field_1724 = null;
        engine.particles.clear();
        engine.method_3057();
        add(engine, budget + 1, far);
        // Without a player no particle counts as far, yet the budget still caps them.
        assertEquals(budget, engine.particles.size());
        AleskoniuConfig.PARTICLE_CULLING.enabled = false;
        add(engine, 2, far);
        // With culling off, both far particles are taken even beyond the budget.
        assertEquals(budget + 2, engine.particles.size());
    }

    @Test
    @Order(4)
    void farParticlesTickOnlyOnEveryIntervalthFrame() {
        int interval = ADVANCED.particleFarTickInterval;
        class_703 near = new class_703(1, 64, 0, 1000);
        class_703 far = new class_703(ADVANCED.particleFarDistanceBlocks + 1, 64, 0, 1000);
        for (int i = 0; i < 2 * interval; i++) {
            frame();
            near.method_3070();
            far.method_3070();
        }
        // Near particles tick on every frame, far ones once per interval frames, so twice over two
        // intervals.
        assertEquals(2 * interval, near.age);
        assertEquals(2, far.age);
        MC.field_1724 = null;
        far.method_3070();
        far.method_3070();
        // Without a player the far particle ticks on every call.
        assertEquals(4, far.age);
    }

    @Test
    @Order(5)
    void farBlockEntitiesAreNotDrawnButPortalsAndBeaconsAre() throws InterruptedException {
        calm();
        class_824 dispatcher = new class_824();
        class_11683.class_11792 entry = new class_11683.class_11792();
        // From the origin, a block entity at x 30 is drawn and one at x 32 is not.
        assertNotNull(dispatcher.method_74348(new class_2586(new class_2338(30, 64, 0)), 0f, entry));
        assertNull(dispatcher.method_74348(new class_2586(new class_2338(32, 64, 0)), 0f, entry));
        for (class_2586 kept : List.of(new Beacon(), new Conduit(), new EndGateway(), new NetherPortal(),
                new class_2580(FAR), new class_2597(FAR), new class_2640(FAR))) {
            assertNotNull(dispatcher.method_74348(kept, 0f, entry), kept.getClass().getSimpleName());
        }
    }

    @Test
    @Order(6)
    void farItemsAndOrbsAreNotDrawnOtherFarEntitiesOnlyDuringASpike() throws InterruptedException {
        calm();
        assertTrue(drawn(new class_1542(level, 19.5, 64, 0)));
        // Item entities are cut between 19.5 and 20.5 blocks and class_1303 between 15.5 and 16.5,
        // while a plain class_1297 at 60 is still drawn.
        assertFalse(drawn(new class_1542(level, 20.5, 64, 0)));
        assertTrue(drawn(new class_1303(level, 15.5, 64, 0)));
        assertFalse(drawn(new class_1303(level, 16.5, 64, 0)));
        class_1297 farMob = new class_1297(level, 60, 64, 0);
        assertTrue(drawn(farMob));
        class_1542 rider = new class_1542(level, 100, 64, 0);
        class_1542 vehicle = new class_1542(level, 100, 64, 0);
        // A riding pair is drawn even though both are at x 100.
        rider.startRiding(vehicle);
        assertTrue(drawn(rider));
        assertTrue(drawn(vehicle));

        // A frame after a 30 ms sleep counts as slow and starts the spike governor.
        Thread.sleep(30);
        frame();
        assertTrue(RenderingOptimizer.getCompactRuntimeSummary().contains("SPIKE"));
        // During a spike, plain entities at 60 are cut while one at 40 stays drawn, and class_1657
        // at 100 is kept.
        assertFalse(drawn(farMob));
        assertTrue(drawn(new class_1297(level, 40, 64, 0)));
        assertTrue(drawn(new class_1657(level, 100, 64, 0)));
    }

    @Test
    @Order(7)
    void threeChunkSignalsWithin900msHoldTheChunkGovernor() throws InterruptedException {
        // Starts from no chunk hold, then sleeps so that earlier signals fall out of the 900 ms
        // window.
        frameUntil(() -> !summaryHas("CHUNK"));
        Thread.sleep(950); // an earlier burst window is over
        renderer.method_65201(new class_1923(0, 0));
        renderer.method_3279();
        // method_65201 and method_3279 each count as a signal, and two are not enough.
        assertFalse(summaryHas("CHUNK"));
        renderer.method_65201(new class_1923(1, 0));
        // The third signal within 900 ms turns the hold on.
        assertTrue(summaryHas("CHUNK"));
        Thread.sleep(1500);
        frame();
        // The hold is still on about 1.5 s later and released by about 2.3 s.
        assertTrue(summaryHas("CHUNK"));
        Thread.sleep(800);
        frame();
        assertFalse(summaryHas("CHUNK"));
    }

    @Test
    @Order(8)
    void aRebuildClearsAFullDedupeCacheAtMostOnceIn2500ms() throws InterruptedException {
        AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION.enabled = false;
        MemoryDeduplicator dedup = MemoryDeduplicator.getInstance();
        dedup.setMaxCacheSize(2048);
        // 1884 of 2048 entries is below the clearing level, so a rebuild leaves the cache alone.
        fill(dedup, 1884);
        renderer.method_3279();
        assertEquals(1884, dedup.getCacheSize());
        fill(dedup, 1885);
        // 1885 is over the clearing level. Rebuilding every 20 ms for up to 3 s leaves room for
        // the case where a clear from an earlier test started a 2500 ms wait that is still
        // running.
        for (long end = System.nanoTime() + 3_000_000_000L; dedup.getCacheSize() > 0 && System.nanoTime() < end; ) {
            Thread.sleep(20);
            renderer.method_3279();
        }
        assertEquals(0, dedup.getCacheSize());
        fill(dedup, 1885);
        // Right after a clear, another full cache is left alone, since clears are at least 2500 ms
        // apart.
        renderer.method_3279();
        assertEquals(1885, dedup.getCacheSize());
        // Empties the shared cache for later tests.
        dedup.clear();
    }

    @Test
    @Order(9)
    void framesPostTheirEventsAndASlowFrameTurnsTheSpikeGovernorOn() throws InterruptedException {
        calm();
        List<OptimizationEvent> prepared = GameSupport.recorded(EventType.RENDER_FRAME_PREPARE);
        List<OptimizationEvent> ended = GameSupport.recorded(EventType.RENDER_FRAME_END);
        GameSupport.clearRecorded();
        frame();
        // Each frame posts one prepare event and one end event.
        assertEquals(1, prepared.size());
        assertEquals(1, ended.size());

        Thread.sleep(30);
        frame();
        assertTrue(summaryHas("SPIKE"));
        // In a spike the particle budget and the cull distance drop to at most 70% of their
        // configured values: 600 gives at most 420.
        assertTrue(RenderingOptimizer.getEffectiveParticleBudgetPerTick() <= ADVANCED.particleMaxSpawnsPerTick * 7 / 10);
        assertTrue(RenderingOptimizer.getEffectiveParticleCullDistanceBlocks() <= ADVANCED.particleCullDistanceBlocks * 7 / 10);
        // A frame after more than 250 ms is not measured as a frame time.
        Thread.sleep(260);
        frame();
        int inflight = RenderingOptimizer.getEffectiveAsyncInflight();
        // The async in-flight cap falls to at most 72% and is passed on to AsyncTaskManager.
        assertTrue(inflight <= ADVANCED.maxAsyncInflightTasks * 72 / 100);
        assertEquals(inflight, AsyncTaskManager.getInstance().getMaxInflightTasks());
    }

    @Test
    @Order(10)
    void crowdModeFollowsTheThresholdsAndNoPlayerClearsTheOverrides() {
        frames();
        assertFalse(summaryHas("CROWD"));
        int enter = ADVANCED.crowdedPlayerThreshold;
        // Leaving crowd mode takes 82% of the entry count, integer-divided: 20 gives 16.
        int leave = enter * 82 / 100;
        List<class_1657> others = new ArrayList<>();
        while (level.method_18456().size() < enter) {
            // Each new class_1657 joins the list that method_18456 counts.
            others.add(new class_1657(level, 5, 64, 0));
        }
        frames();
        assertTrue(summaryHas("CROWD"));
        level.getEntities().removeAll(others.subList(0, enter - leave));
        frames();
        // Crowd mode holds while the count is down at the leave level.
        assertTrue(summaryHas("CROWD"));
        level.getEntities().remove(others.get(enter - leave));
        frames();
        // One below the leave level ends the mode.
        assertFalse(summaryHas("CROWD"));
        // Entities alone can also turn crowd mode on, and it lowers the particle budget.
        while (level.method_18120() < ADVANCED.crowdedEntityThreshold) {
            new class_1297(level, 5, 64, 0);
        }
        frames();
        assertTrue(summaryHas("CROWD"));
        assertTrue(RenderingOptimizer.getEffectiveParticleBudgetPerTick() < ADVANCED.particleMaxSpawnsPerTick);

        MC.field_1724 = null;
        frame();
        // Without a player every override is cleared: no crowd mode, zero pressure and the
        // configured values in effect.
        assertFalse(summaryHas("CROWD"));
        assertEquals(0, RenderingOptimizer.getRuntimePressurePercent());
        assertEquals(ADVANCED.particleMaxSpawnsPerTick, RenderingOptimizer.getEffectiveParticleBudgetPerTick());
        assertEquals(ADVANCED.particleCullDistanceBlocks, RenderingOptimizer.getEffectiveParticleCullDistanceBlocks());
        assertEquals(ADVANCED.ambientEffectSampleInterval, RenderingOptimizer.getEffectiveAmbientEffectSampleInterval());
    }

    /**
     * One frame: a bus tick begins, then renderer.method_22710 runs, and the governors time that
     * call.
     */
    private void frame() {
        OptimizationEventBus.getInstance().beginTick();
        renderer.method_22710();
    }

    private void frames() {
        // Ten frames let the governors settle on the current counts.
        for (int i = 0; i < 10; i++) {
            frame();
        }
    }

    /**
     * Waits out governors: a frame after more than 250 ms is not measured, the quick ones after it
     * end a spike past its hold without starting one. Fails after 8 s.
     */
    private void frameUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 8_000_000_000L;
        do {
            assertTrue(System.nanoTime() < end, RenderingOptimizer.getCompactRuntimeSummary());
            // The 300 ms sleep makes the next frame unmeasured, and the 40 quick frames after it
            // end any spike past its hold.
            Thread.sleep(300);
            for (int i = 0; i < 40; i++) {
                frame();
            }
        } while (!done.getAsBoolean());
    }

    /** No governor and hardly any pressure, with the cull distances set for this player. */
    private void calm() throws InterruptedException {
        frameUntil(() -> summaryHas("NORMAL") && RenderingOptimizer.getRuntimePressurePercent() <= 1);
    }

    /**
     * Only the first word of the summary names the active modes.
     */
    private static boolean summaryHas(String mode) {
        return RenderingOptimizer.getCompactRuntimeSummary().split(" ")[0].contains(mode);
    }

    private static boolean drawn(class_1297 entity) {
        // True when class_898 decides to draw the entity for a camera at the origin.
        return new class_898().method_3950(entity, new class_4604(), 0, 0, 0);
    }

    private static void add(class_702 engine, int count, double x) {
        for (int i = 0; i < count; i++) {
            // Each particle is placed at x, 64, 0.
            engine.method_3058(new class_703(x, 64, 0, 1000));
        }
    }

    private static void fill(MemoryDeduplicator dedup, int count) {
        // Clears first, then adds count distinct ints, so the cache ends at exactly count entries.
        dedup.clear();
        for (int i = 0; i < count; i++) {
            dedup.deduplicate(i);
        }
    }
}

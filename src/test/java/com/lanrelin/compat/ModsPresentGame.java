/*
 * Serves as the main of the child JVM that OtherOptimizationModsTest starts with extra mod ids on
 * its class path. It prints one effects line from probe(). Then, for each flag, it writes a config
 * file with the BALANCED profile and that flag set false, reloads it, and prints which of four
 * features ended up enabled. The test looks for these exact lines; the first pass writes a key
 * named none, standing for the run where every flag keeps its default.
 */
package com.lanrelin.compat;

import static com.lanrelin.config.AleskoniuConfig.ADVANCED;
import static com.lanrelin.config.AleskoniuConfig.AI_DISTANCE_THROTTLING;
import static com.lanrelin.config.AleskoniuConfig.ENTITY_AI_BATCHING;
import static com.lanrelin.config.AleskoniuConfig.MEMORY_DEDUPLICATION;
import static com.lanrelin.config.AleskoniuConfig.PACKET_OPTIMIZATION;
import static com.lanrelin.config.AleskoniuConfig.RENDER_PIPELINE_OPTIMIZATION;
import static com.lanrelin.config.AleskoniuConfig.load;
import static com.lanrelin.events.OptimizationEventBus.EventType.ENTITY_AI_START;
import static com.lanrelin.events.OptimizationEventBus.EventType.PACKET_SEND;

import com.lanrelin.GameSupport;
import com.lanrelin.events.OptimizationEventBus;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_1355;
import net.minecraft.class_1542;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_824;
import net.minecraft.class_8609;
import net.minecraft.class_898;

/** Test helper: the child game's main; prints the mixins' effects and the flags after each load. */
public final class ModsPresentGame {
    public static void main(String[] args) throws Exception {
        GameSupport.start();
        System.out.println("effects " + probe());
        for (String off : List.of("none", "compatibility_guard_enabled", "prefer_external_network_optimizers",
                "prefer_external_ai_optimizers", "prefer_external_memory_optimizers")) {
            Files.writeString(GameSupport.configFile(),
                "{\"advanced_settings\":{\"optimization_profile\":\"BALANCED\",\"" + off + "\":false}}");
            load();
            System.out.printf("%s off: packet=%b ai=%b aiDistance=%b memory=%b%n", off, PACKET_OPTIMIZATION.enabled,
                ENTITY_AI_BATCHING.enabled, AI_DISTANCE_THROTTLING.enabled, MEMORY_DEDUPLICATION.enabled);
        }
    }

    /** With the features on: a goal selector tick, a packet sent, a far item entity and block entity drawn. */
    static String probe() {
        // Turns the three features on and samples every call, so each applied hook posts or culls
        // on its first call.
        ENTITY_AI_BATCHING.enabled = PACKET_OPTIMIZATION.enabled = RENDER_PIPELINE_OPTIMIZATION.enabled = true;
        ADVANCED.entityAiSampleInterval = ADVANCED.packetSampleInterval = 1;
        GameSupport.clearRecorded();
        // Both lists are subscribed and cleared before the calls, so a non-empty list means this
        // probe's call posted.
        List<?> ai = GameSupport.recorded(ENTITY_AI_START), packets = GameSupport.recorded(PACKET_SEND);
        OptimizationEventBus.getInstance().beginTick();
        new class_1355().method_6275();
        new class_8609().method_14364(new class_2596<class_8609>() { });
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // A temporary player at the origin puts the item entity and the block entity at x 100 far
        // away. The original player is restored in finally, even if a probe throws.
        client.field_1724 = new class_746(null, 0, 64, 0);
        try {
            return "ai=" + !ai.isEmpty() + " packet=" + !packets.isEmpty()
                + " entityCulled=" + !new class_898().method_3950(new class_1542(null, 100, 64, 0), null, 0, 64, 0)
                + " blockEntityCulled=" + (new class_824().method_74348(new class_2586(new class_2338(100, 64, 0)), 0, null) == null);
        } finally {
            client.field_1724 = player;
        }
    }
}

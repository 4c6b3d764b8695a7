/*
 * Runs a fixed sixty-tick session rather than launching the game, as Minecraft's own main does.
 * Each tick makes the server-side calls: the server level call, one water call per fluid position,
 * a neighbour update and a keep-alive packet. It then makes one client frame's calls: the
 * renderer, twelve new particles, ambient effects, and an entity and block entity draw check for
 * each one. A 16 ms sleep ends each tick. Afterwards it prints each count against the number of
 * calls made, then opens and draws each "modmenu" entrypoint's config screen and prints its
 * non-blank texts.
 */
package net.minecraft.client.main;

import com.lanrelin.client.rendering.RenderingOptimizer;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11683;
import net.minecraft.class_1303;
import net.minecraft.class_1308;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3218;
import net.minecraft.class_3609;
import net.minecraft.class_3610;
import net.minecraft.class_437;
import net.minecraft.class_4604;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_702;
import net.minecraft.class_703;
import net.minecraft.class_746;
import net.minecraft.class_761;
import net.minecraft.class_824;
import net.minecraft.class_8609;
import net.minecraft.class_898;
import net.minecraft.class_9904;
import net.minecraft.class_1297;

/**
 * Stand-in for the game's main: a short example session on the Minecraft stand-in. A client with
 * a local player, a client level and a server level; mobs near and far, a far item entity and
 * experience orb, block entities; a number of ticks, each ticking the server level and drawing
 * one client frame. It prints what the game saw, then opens the config screen from the "modmenu"
 * entrypoint, as ModMenu does, and prints its texts.
 */
public final class Main {
    private static final int TICKS = 60;

    /** A packet the server sends each tick. */
    record KeepAlivePacket(long id) implements class_2596<class_8609> {
    }

    /** The login packet the client receives. */
    record LoginPacket() implements class_2596<class_634> {
    }

    private Main() {
    }

    /**
     * The args array is ignored here, unlike Minecraft's main, which parses the launch options
     * from it.
     */
    public static void main(String[] args) throws InterruptedException {
        class_310 client = class_310.method_1551();
        class_3218 server = new class_3218();
        class_638 clientLevel = new class_638();
        client.field_1687 = clientLevel;
        client.field_1724 = new class_746(clientLevel, 0, 64, 0);
        new class_1657(server, 0, 64, 0);

        List<class_1308> mobs = List.of(
            new class_1308(server, 4, 64, 3), new class_1308(server, -6, 64, 2),
            new class_1308(server, 180, 64, 40), new class_1308(server, -90, 64, 150));
        List<class_1297> clientEntities = new ArrayList<>(List.of(
            new class_1308(clientLevel, 5, 64, 4), new class_1308(clientLevel, 90, 64, 0),
            new class_1542(clientLevel, 40, 64, 0), new class_1303(clientLevel, 30, 64, 0)));
        List<class_2586> blockEntities = List.of(
            new class_2586(new class_2338(3, 64, 3)), new class_2586(new class_2338(60, 64, 10)));
        List<class_2338> fluids = List.of(new class_2338(2, 63, 2), new class_2338(250, 63, 250));

        class_3609 water = new class_3609();
        class_8609 serverNetwork = new class_8609();
        class_634 clientNetwork = new class_634();
        class_761 levelRenderer = new class_761();
        class_702 particles = new class_702();
        class_898 entityDispatcher = new class_898();
        class_824 blockEntityDispatcher = new class_824();
        class_4604 frustum = new class_4604();
        class_11683.class_11792 matrices = new class_11683.class_11792();

        clientNetwork.method_11120(new LoginPacket());
        int entitiesDrawn = 0;
        int blockEntitiesDrawn = 0;
        int aiCalls = 0;
        for (int tick = 0; tick < TICKS; tick++) {
            server.method_18765(() -> true);
            aiCalls += mobs.size();
            for (class_2338 fluid : fluids) {
                water.method_15778(server, fluid, new class_2680(), new class_3610());
            }
            server.method_8452(new class_2338(8, 64, 8), new class_2248(), new class_9904());
            serverNetwork.method_14364(new KeepAlivePacket(tick));

            levelRenderer.method_22710();
            levelRenderer.method_3279();
            if (tick % 10 == 0) {
                levelRenderer.method_65201(new class_1923(tick / 10, 0));
            }
            for (int i = 0; i < 12; i++) {
                particles.method_3058(new class_703(i * 6, 65, 0, 20));
            }
            particles.method_3057();
            clientLevel.method_2941(0, 64, 0);
            for (class_1297 entity : clientEntities) {
                if (entityDispatcher.method_3950(entity, frustum, 0, 64, 0)) {
                    entitiesDrawn++;
                }
            }
            for (class_2586 blockEntity : blockEntities) {
                if (blockEntityDispatcher.method_74348(blockEntity, 0.0f, matrices) != null) {
                    blockEntitiesDrawn++;
                }
            }
            Thread.sleep(16);
        }

        int aiRun = mobs.stream().mapToInt(mob -> mob.aiTicks).sum();
        System.out.println("Session of " + TICKS + " ticks on the stand-in game");
        System.out.println("  particles alive:        " + particles.particles.size());
        System.out.println("  mob AI ticks run:       " + aiRun + " of " + aiCalls + " (skipped " + (aiCalls - aiRun) + ")");
        System.out.println("  fluid ticks run:        " + water.fluidTicks + " of " + TICKS * fluids.size());
        System.out.println("  ambient effects run:    " + clientLevel.ambientEffects + " of " + TICKS);
        System.out.println("  entities drawn:         " + entitiesDrawn + " of " + TICKS * clientEntities.size());
        System.out.println("  block entities drawn:   " + blockEntitiesDrawn + " of " + TICKS * blockEntities.size());
        System.out.println("  rendering:              " + RenderingOptimizer.getCompactRuntimeSummary());

        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            class_437 screen = api.getModConfigScreenFactory().create(client.currentScreen);
            client.method_1507(screen);
            class_332 context = new class_332();
            screen.method_25394(context, 0, 0, 0.0f);
            System.out.println("Config screen:");
            for (class_332.DrawnText text : context.texts) {
                if (!text.text().isBlank()) {
                    System.out.println("  " + text.text());
                }
            }
        }
    }
}

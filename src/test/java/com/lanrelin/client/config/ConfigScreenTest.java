/*
 * Drives the mod's config screen the way a user would, through the modmenu entrypoint, and reads
 * it back only through what it draws and the buttons it holds. A row's label is the text drawn at
 * x 20, and the row top lies 11 above that text. The row's value button sits 4 below the row top,
 * and its reset button is the one at that height showing ↺; tabs are the widgets at y 20. Each
 * test opens a fresh screen with open(), and reset() drops the current screen and restores the
 * config file and settings, so no edit leaks into the next test. Drawing at mouse y -1 leaves
 * tooltips out.
 */
package com.lanrelin.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.lanrelin.GameSupport;
import com.lanrelin.config.AleskoniuConfig;
import com.lanrelin.optimization.memory.MemoryDeduplicator;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_332.DrawnText;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigScreenTest {
    private final class_310 client = class_310.method_1551();
    /**
     * open() makes this screen current before building the config screen, so Done, Cancel and Esc
     * can be checked by this screen coming back as currentScreen.
     */
    private final class_437 parent = new class_437(class_2561.method_43470("Mods")) { };
    private class_437 screen;

    @BeforeAll
    static void start() {
        // The empty call still runs GameSupport's static initializer, which starts the game once
        // for the whole JVM.
        GameSupport.start();
    }

    @AfterEach
    void reset() {
        // Leaves no screen current, so a screen that a test left open does not outlive it.
        client.method_1507(null);
        // Deletes the file and reloads it, undoing both saved edits and live settings changed by
        // Done or applyProfilePreset.
        GameSupport.resetConfig();
    }

    @Test
    void opensFromTheModmenuEntrypointWithTheFileValues() throws Exception {
        AleskoniuConfig.ConfigRoot root = AleskoniuConfig.readPersistedConfig();
        root.particle_culling.enabled = false;
        root.entity_ai_batching.enabled = false;
        // No load() follows this write, yet the two rows read Disabled below, so the screen takes
        // its values from the file when it opens.
        Files.writeString(GameSupport.configFile(), new Gson().toJson(root));
        open();
        assertSame(screen, client.currentScreen);
        List<String> labels = labels();
        // The Core tab is the one shown first, and its seven rows come in this order.
        assertEquals(List.of("Render Pipeline Optimization", "Particle Culling", "World Tick Optimization",
            "Packet Optimization", "Block Update Optimization", "Entity AI Batching", "Memory Deduplication"), labels);
        assertEquals(List.of("Enabled", "Disabled", "Enabled", "Enabled", "Enabled", "Disabled", "Enabled"),
            labels.stream().map(this::value).toList());
        assertTrue(shown(-1).containsAll(List.of("Lanrelin Config", "[CLIENT]", "Core - Main optimizations used during normal play.")));
        // Nothing has been edited yet, so no drawn text begins with Unsaved.
        assertFalse(unsaved());
    }

    @Test
    void eachTabShowsItsOwnRows() {
        open();
        // Each entry is a tab name, then its row count, then the label of its first row.
        String[][] tabs = {{"Profile", "3", "Optimization Profile"}, {"Core", "7", "Render Pipeline Optimization"},
            {"Rendering", "4", "Particle Cull Distance"}, {"Adaptive", "11", "Crowded Client Adaptive"},
            {"Advanced", "9", "World Tick Interval"}, {"Tools", "4", "Multiplayer Client Focus"}};
        for (String[] tab : tabs) {
            tab(tab[0]);
            List<String> labels = labels();
            assertEquals(Integer.parseInt(tab[1]), labels.size(), tab[0]);
            assertEquals(tab[2], labels.get(0));
            // value() throws when a label has no value button beside it, so this checks that every
            // row has one.
            labels.forEach(this::value);
            // Value buttons are the only 210-wide widgets, and there is one per row.
            assertEquals(labels.size(), screen.getWidgets().stream().filter(b -> b.width == 210).count());
            assertTrue(shown(-1).stream().anyMatch(s -> s.startsWith(tab[0] + " - ")));
        }
    }

    @Test
    void editsShowTheValueMarkCustomAndCountUntilCycledBack() {
        open();
        press("Particle Culling");
        assertEquals("Disabled", value("Particle Culling"));
        // One changed row turns the profile tag from [CLIENT] to [CUSTOM] and shows the counter
        // Unsaved (1).
        assertTrue(shown(-1).containsAll(List.of("[CUSTOM]", "Unsaved (1)")));
        press("Packet Optimization");
        assertTrue(shown(-1).contains("Unsaved (2)"));
        tab("Tools");
        // On another tab the marker is the bare word Unsaved without its count, but it stays while
        // edits are pending.
        assertTrue(shown(-1).contains("Unsaved"));
        tab("Core");
        press("Particle Culling");
        // Cycling both rows back to their opening values clears the marker, so the count compares
        // values rather than counting presses.
        press("Packet Optimization");
        assertEquals("Enabled", value("Particle Culling"));
        assertTrue(shown(-1).contains("[CLIENT]"));
        assertFalse(unsaved());

        tab("Rendering");
        press("Particle Cull Distance");
        assertEquals("56b", value("Particle Cull Distance"));
        assertTrue(shown(-1).containsAll(List.of("[CUSTOM]", "Unsaved (1)")));
        // One press took 48b to 56b and seven more bring it back to 48b, so the distance cycles
        // through eight values.
        for (int i = 0; i < 7; i++) {
            press("Particle Cull Distance");
        }
        assertEquals("48b", value("Particle Cull Distance"));
        assertTrue(shown(-1).contains("[CLIENT]"));
        assertFalse(unsaved());
        press("Particle Spawn Budget");
        assertEquals("256", value("Particle Spawn Budget"));
    }

    @Test
    void resetSetsTheRecommendedValueThenIsInactive() {
        open();
        // field_22763 is false on a reset button whose row already holds its recommended value;
        // Particle Culling starts Enabled, which is the recommended value.
        assertFalse(button("Particle Culling", true).field_22763);
        assertTrue(button("Packet Optimization", true).field_22763);
        // Reset sets Packet Optimization to its recommended value, Disabled. This counts as an
        // unsaved edit and turns that reset button's field_22763 false.
        button("Packet Optimization", true).press();
        assertEquals("Disabled", value("Packet Optimization"));
        assertFalse(button("Packet Optimization", true).field_22763);
        assertTrue(shown(-1).containsAll(List.of("[CUSTOM]", "Unsaved (1)")));
        tab("Rendering");
        button("Particle Spawn Budget", true).press();
        assertEquals("680", value("Particle Spawn Budget"));
        assertFalse(button("Particle Spawn Budget", true).field_22763);
    }

    @Test
    void theProfileRowWalksEveryProfileAndApplyFillsTheChosenPreset() {
        // The file now holds the SAFE preset, so the profile row starts there and its five presses
        // end on ULTRA_MP.
        AleskoniuConfig.applyProfilePreset(AleskoniuConfig.OptimizationProfile.SAFE);
        AleskoniuConfig.save();
        open();
        tab("Profile");
        assertEquals("Apply", value("Apply Selected Profile"));
        List<String> walked = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            press("Optimization Profile");
            walked.add(value("Optimization Profile"));
        }
        // Apply fills the chosen ULTRA_MP preset into the rows. The Rendering tab then shows its
        // four values, all four differing from SAFE, hence Unsaved (4).
        press("Apply Selected Profile");
        tab("Rendering");
        assertEquals(List.of("40b", "460", "3t", "22ms"), labels().stream().map(this::value).toList());
        assertTrue(shown(-1).containsAll(List.of("[ULTRA_MP]", "Unsaved (4)")));
        tab("Profile");
        press("Optimization Profile");
        walked.add(value("Optimization Profile"));
        // A sixth press wraps back to SAFE, so the row cycles through six profiles.
        assertEquals(List.of("BALANCED", "AGGRESSIVE", "CUSTOM", "CLIENT", "ULTRA_MP", "SAFE"), walked);
    }

    @Test
    void toolsActOnTheDedupeCacheAtOnce() {
        MemoryDeduplicator dedup = MemoryDeduplicator.getInstance();
        dedup.setMaxCacheSize(2048);
        // 2048 distinct values fill the cache up to its 2048 cap.
        for (int i = 0; i < 2048; i++) {
            dedup.deduplicate(7_000_000 + i);
        }
        open();
        tab("Tools");
        assertEquals("Run", value("Soft Trim Dedupe Cache"));
        press("Soft Trim Dedupe Cache");
        // Soft trim drops a quarter of the entries: 2048 becomes 1536.
        assertEquals(1536, dedup.getCacheSize());
        press("Clear Dedupe Cache");
        assertEquals(0, dedup.getCacheSize());
        // The tools act on the cache at once and leave no unsaved edit behind.
        assertFalse(unsaved());
        assertEquals(2, screen.getWidgets().stream().filter(b -> b.message.getString().equals("\u21ba")).count());
    }

    @Test
    void theWheelMovesOneRowWithinTheList() {
        open();
        tab("Adaptive");
        // A negative amount scrolls down; at the default size all 11 Adaptive rows fit, so nothing
        // moves.
        screen.method_25401(0, 0, 0, -1);
        assertEquals("Crowded Client Adaptive", labels().get(0));
        // A height of 240 leaves room for only four rows, so the list can now scroll.
        screen.init(client, 854, 240);
        screen.method_25401(0, 0, 0, -1);
        assertEquals("Crowded Player Threshold", labels().get(0));
        // However large the wheel amount, one notch moves exactly one row.
        screen.method_25401(0, 0, 0, -5);
        assertEquals("Crowded Entity Threshold", labels().get(0));
        for (int i = 0; i < 20; i++) {
            screen.method_25401(0, 0, 0, 1);
        }
        assertEquals("Crowded Client Adaptive", labels().get(0));
        for (int i = 0; i < 20; i++) {
            screen.method_25401(0, 0, 0, -1);
        }
        // Twenty notches down stop at the end, showing the last four rows, just as twenty notches
        // up stopped at the top.
        assertEquals(List.of("Adaptive Speed", "Adaptive Drop Threshold", "Adaptive Min Interval", "Adaptive Max Interval"), labels());
        // Once scrolled to the end, the last row's value button sits at y 158.
        assertEquals(158, button("Adaptive Max Interval", false).y);
        tab("Tools");
        // Switching tabs starts the new tab's list at its top.
        assertEquals("Multiplayer Client Focus", labels().get(0));
    }

    @Test
    void theHoveredRowsTooltipIsDrawnWrapped() {
        open();
        int y = rowY("Particle Culling");
        List<String> plain = shown(-1);
        // Hovering 15 below the row top lands inside the Particle Culling row, and the texts that
        // are not drawn without the mouse are the tooltip.
        List<DrawnText> tip = draw(y + 15).stream().filter(t -> !plain.contains(t.text())).toList();
        assertEquals(List.of("Drops far-away or excessive particles", "before they enter the engine queue.",
            "Best client value: Enabled."), tip.stream().map(DrawnText::text).toList());
        for (int i = 0; i < tip.size(); i++) {
            // Tooltip lines start 6 below the row top, which is 9 above the mouse, and run 10
            // apart at one x: a row top of 100 gives 106, 116 and 126.
            assertEquals(y + 6 + 10 * i, tip.get(i).y());
            assertEquals(tip.get(0).x(), tip.get(i).x());
        }
    }

    @Test
    void doneSavesAppliesAndReturnsWhileCancelAndEscDrop() {
        open();
        press("Particle Culling");
        // Done writes the file, applies the value to the live settings, marks the profile CUSTOM
        // and returns to the parent.
        widget(b -> b.message.getString().equals("Done")).press();
        assertSame(parent, client.currentScreen);
        assertFalse(AleskoniuConfig.readPersistedConfig().particle_culling.enabled);
        assertFalse(AleskoniuConfig.PARTICLE_CULLING.enabled);
        assertEquals("CUSTOM", AleskoniuConfig.ADVANCED.optimizationProfile);

        open();
        assertEquals("Disabled", value("Particle Culling"));
        press("Particle Culling");
        // Cancel returns to the parent without saving.
        widget(b -> b.message.getString().equals("Cancel")).press();
        assertSame(parent, client.currentScreen);
        open();
        press("Particle Culling");
        // keyPressed returns true for Escape, and Escape drops the edit too, so the file and the
        // live value stay as the earlier Done left them.
        assertTrue(screen.keyPressed(class_437.KEY_ESCAPE));
        assertSame(parent, client.currentScreen);
        assertFalse(AleskoniuConfig.readPersistedConfig().particle_culling.enabled);
        assertFalse(AleskoniuConfig.PARTICLE_CULLING.enabled);
    }

    private void open() {
        // The first modmenu entrypoint's factory receives the parent as the current screen and
        // builds the config screen, which is then made current.
        ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        client.method_1507(parent);
        screen = api.getModConfigScreenFactory().create(client.currentScreen);
        client.method_1507(screen);
    }

    private List<DrawnText> draw(int mouseY) {
        class_332 context = new class_332();
        // Renders into a fresh class_332 with mouse x 0 and collects every text it drew.
        screen.method_25394(context, 0, mouseY, 0f);
        return context.texts;
    }

    private List<String> shown(int mouseY) {
        return draw(mouseY).stream().map(DrawnText::text).toList();
    }

    private boolean unsaved() {
        return shown(-1).stream().anyMatch(s -> s.startsWith("Unsaved"));
    }

    private List<String> labels() {
        // Only row labels are drawn at x 20.
        return draw(-1).stream().filter(t -> t.x() == 20).map(DrawnText::text).toList();
    }

    private int rowY(String label) {
        // The label's y minus 11 is the row top; this throws when the label is not on screen.
        return draw(-1).stream().filter(t -> t.x() == 20 && t.text().equals(label)).findFirst().orElseThrow().y() - 11;
    }

    private class_4185 widget(Predicate<class_4185> which) {
        return screen.getWidgets().stream().filter(which).findFirst().orElseThrow();
    }

    private class_4185 button(String label, boolean reset) {
        // The value and reset buttons both sit 4 below the row top and differ only by the ↺
        // message.
        int y = rowY(label) + 4;
        return widget(b -> b.y == y && reset == b.message.getString().equals("\u21ba"));
    }

    private String value(String label) {
        return button(label, false).message.getString();
    }

    private void press(String label) {
        button(label, false).press();
    }

    private void tab(String name) {
        // The first drawn text equal to the name marks the tab, and the widget at y 20 whose span
        // covers that text's x is pressed.
        DrawnText text = draw(-1).stream().filter(t -> t.text().equals(name)).findFirst().orElseThrow();
        widget(b -> b.y == 20 && b.x <= text.x() && text.x() < b.x + b.width).press();
    }
}

/*
 * Checks how the mod behaves beside other optimization mods by running ModsPresentGame in a
 * separate JVM. That JVM's class path adds one directory per mod id, each holding only a
 * fabric.mod.json with that id. The child's whole output is captured once in setup. The in-process
 * game, which lacks those ids, serves for comparison.
 */
package com.lanrelin.compat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrelin.GameSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game in a process of its own, with stand-in mods lithium, krypton, entityculling and ferritecore. */
class OtherOptimizationModsTest {
    private static String output;

    @BeforeAll
    static void runGameWithOtherMods() throws Exception {
        Path mods = Files.createTempDirectory("lanrelin-mods");
        StringBuilder classPath = new StringBuilder();
        for (String id : List.of("lithium", "krypton", "entityculling", "ferritecore")) {
            Path mod = Files.createDirectories(mods.resolve(id));
            Files.writeString(mod.resolve("fabric.mod.json"), "{\"id\":\"" + id + "\"}");
            classPath.append(mod).append(File.pathSeparator);
        }
        // The child runs the current runtime's java with the agent named by the lanrelin.agent
        // property, and puts the mod directories ahead of the test class path.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-javaagent:" + System.getProperty("lanrelin.agent"), "-cp", classPath + System.getProperty("java.class.path"),
            ModsPresentGame.class.getName()).redirectErrorStream(true).start();
        // Merges stderr into the output and reads until the child ends, then requires exit code 0,
        // with the output as the failure message.
        output = new String(game.getInputStream().readAllBytes(), UTF_8);
        assertEquals(0, game.waitFor(), output);
    }

    @Test
    void mixinsOfPresentModsAreLeftOutAndTheOthersApply() {
        GameSupport.start();
        try {
            // Here, without the other mods, all four hooks act.
            assertEquals("ai=true packet=true entityCulled=true blockEntityCulled=true", ModsPresentGame.probe());
        } finally {
            GameSupport.resetConfig();
        }
        // In the child only block-entity culling still acts; the AI, packet and entity-culling
        // hooks are left out.
        assertTrue(output.contains("effects ai=false packet=false entityCulled=false blockEntityCulled=true"), output);
    }

    @Test
    void guardSwitchesOffWhatThePresentModsDoUnlessTurnedOff() {
        // With the guard on, every overlapping feature is off, and turning the guard off keeps
        // them all on. Each prefer flag set off gives back only its own features: the network flag
        // the packet one, the AI flag both AI ones, the memory flag the memory one.
        for (String line : List.of(
                "Detected optimization mods | sodium=false lithium=true iris=false krypton=true entityculling=true ferritecore=true",
                "none off: packet=false ai=false aiDistance=false memory=false",
                "compatibility_guard_enabled off: packet=true ai=true aiDistance=true memory=true",
                "prefer_external_network_optimizers off: packet=true ai=false aiDistance=false memory=false",
                "prefer_external_ai_optimizers off: packet=false ai=true aiDistance=true memory=false",
                "prefer_external_memory_optimizers off: packet=false ai=false aiDistance=false memory=true")) {
            assertTrue(output.contains(line), line + " in:\n" + output);
        }
    }
}

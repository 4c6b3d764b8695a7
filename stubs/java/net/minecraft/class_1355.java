package net.minecraft;

/** Stand-in for Minecraft's AI goal selector (intermediary name class_1355). */
public class class_1355 {
    public int ticks;

    /** Its tick: the goals would run here; the stand-in counts the ticks. */
    public void method_6275() {
        ticks++;
    }
}

package net.minecraft;

/** Stand-in for Minecraft's flowing fluid (intermediary name class_3609). */
public class class_3609 {
    /** Fluid ticks that ran. */
    public int fluidTicks;

    /** A fluid tick at a position: the stand-in counts it. */
    public void method_15778(class_3218 level, class_2338 pos, class_2680 blockState, class_3610 fluidState) {
        fluidTicks++;
    }
}

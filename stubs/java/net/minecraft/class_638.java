package net.minecraft;

/** Stand-in for Minecraft's client level (intermediary name class_638). */
public class class_638 extends class_1937 {
    /** Ambient block effect calls that ran. */
    public int ambientEffects;

    public int method_18120() {
        return entities.size();
    }

    /** Ambient block effects around a position: the stand-in counts them. */
    public void method_2941(int x, int y, int z) {
        ambientEffects++;
    }
}

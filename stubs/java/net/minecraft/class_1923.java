package net.minecraft;

/** Stand-in for Minecraft's chunk position (intermediary name class_1923). */
public class class_1923 {
    public final int x;
    public final int z;

    public class_1923(int x, int z) {
        this.x = x;
        this.z = z;
    }
}

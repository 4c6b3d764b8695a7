package net.minecraft;

/** Stand-in for Minecraft's client network handler (intermediary name class_634). */
public class class_634 {
    public int loginPackets;

    /** The login packet is received. */
    public void method_11120(class_2596<?> packet) {
        loginPackets++;
    }
}

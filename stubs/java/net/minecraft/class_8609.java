package net.minecraft;

/** Stand-in for Minecraft's server network handler (intermediary name class_8609). */
public class class_8609 {
    public int packetsSent;

    /** Sends a packet. */
    public void method_14364(class_2596<?> packet) {
        packetsSent++;
    }
}

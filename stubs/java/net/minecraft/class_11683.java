package net.minecraft;

/** Stand-in for Minecraft's matrix stack (intermediary name class_11683): a plain type. */
public class class_11683 {
    /** Stand-in for one entry of the stack: a plain type. */
    public static class class_11792 {
    }
}

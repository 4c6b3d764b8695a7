package net.minecraft;

/** Stand-in for Minecraft's local player (intermediary name class_746): a player. */
public class class_746 extends class_1657 {
    public class_746(class_1937 level, double x, double y, double z) {
        super(level, x, y, z);
    }
}

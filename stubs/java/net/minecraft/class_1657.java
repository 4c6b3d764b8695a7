package net.minecraft;

/** Stand-in for Minecraft's player (intermediary name class_1657): an entity. */
public class class_1657 extends class_1297 {
    public class_1657(class_1937 level, double x, double y, double z) {
        super(level, x, y, z);
    }
}

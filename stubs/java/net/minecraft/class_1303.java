package net.minecraft;

/** Stand-in for Minecraft's experience orb (intermediary name class_1303): an entity. */
public class class_1303 extends class_1297 {
    public class_1303(class_1937 level, double x, double y, double z) {
        super(level, x, y, z);
    }
}

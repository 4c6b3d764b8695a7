package net.minecraft;

/** Stand-in for Minecraft's item entity (intermediary name class_1542): an entity. */
public class class_1542 extends class_1297 {
    public class_1542(class_1937 level, double x, double y, double z) {
        super(level, x, y, z);
    }
}

package net.minecraft;

/** Stand-in for Minecraft's entity render dispatcher (intermediary name class_898). */
public class class_898 {
    /** Whether an entity is drawn: the stand-in draws every entity. */
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double camX, double camY, double camZ) {
        return true;
    }
}

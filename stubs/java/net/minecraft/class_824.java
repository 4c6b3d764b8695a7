package net.minecraft;

/** Stand-in for Minecraft's block entity render dispatcher (intermediary name class_824). */
public class class_824 {
    /** The render state of a block entity to draw; null means it is not drawn. */
    @SuppressWarnings("unchecked")
    public <E extends class_2586, S extends class_11954> S method_74348(E blockEntity, float tickDelta,
                                                                       class_11683.class_11792 matricesEntry) {
        return (S) new class_11954();
    }
}

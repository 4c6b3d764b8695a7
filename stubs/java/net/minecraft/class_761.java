package net.minecraft;

/** Stand-in for Minecraft's level renderer (intermediary name class_761). */
public class class_761 {
    /** Renders one frame. */
    public void method_22710() {
    }

    /** Starts the chunk rebuilds of a frame. */
    public void method_3279() {
    }

    /** A chunk's mesh is ready. */
    public void method_65201(class_1923 chunkPos) {
    }
}

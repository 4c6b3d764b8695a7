package net.minecraft;

/** Stand-in for Minecraft's level renderer (intermediary name class_761). */
public class class_761 {
    public int frames;
    public int chunkRebuilds;
    public int chunksReady;

    /** Renders one frame. */
    public void method_22710() {
        frames++;
    }

    /** Starts the chunk rebuilds of a frame. */
    public void method_3279() {
        chunkRebuilds++;
    }

    /** A chunk's mesh is ready. */
    public void method_65201(class_1923 chunkPos) {
        chunksReady++;
    }
}

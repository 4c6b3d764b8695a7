package net.minecraft;

/**
 * Stand-in for Minecraft's game client (intermediary name class_310): the local player, the client
 * level and the open screen, in a window of a fixed 854 by 480.
 */
public class class_310 {
    public static final int WINDOW_WIDTH = 854;
    public static final int WINDOW_HEIGHT = 480;
    private static final class_310 INSTANCE = new class_310();

    /** The local player, or null. */
    public class_746 field_1724;
    /** The client level, or null. */
    public class_638 field_1687;
    public final class_327 textRenderer = new class_327();
    public class_437 currentScreen;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Opens a screen (null closes the open one). */
    public void method_1507(class_437 screen) {
        currentScreen = screen;
        if (screen != null) {
            screen.init(this, WINDOW_WIDTH, WINDOW_HEIGHT);
        }
    }
}

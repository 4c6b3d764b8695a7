package net.minecraft;

/** Stand-in for Minecraft's text renderer (intermediary name class_327): 6 pixels a character. */
public class class_327 {
    public static final int CHAR_WIDTH = 6;

    /** The width of a text in pixels. */
    public int method_1727(String text) {
        return text.length() * CHAR_WIDTH;
    }
}

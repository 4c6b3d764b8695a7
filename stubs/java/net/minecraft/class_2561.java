package net.minecraft;

/** Stand-in for Minecraft's text (intermediary name class_2561): a string and its colour. */
public final class class_2561 {
    private final String text;
    private final class_124 colour;

    private class_2561(String text, class_124 colour) {
        this.text = text;
        this.colour = colour;
    }

    /** A literal text. */
    public static class_2561 method_43470(String text) {
        return new class_2561(text, null);
    }

    public String getString() {
        return text;
    }

    /** A copy in another colour. */
    public class_2561 method_27692(class_124 newColour) {
        return new class_2561(text, newColour);
    }

    public class_124 getColour() {
        return colour;
    }

    @Override
    public String toString() {
        return text;
    }
}

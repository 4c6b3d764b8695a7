package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's draw context (intermediary name class_332): it keeps the texts drawn. */
public class class_332 {
    /** A text drawn at a place. */
    public record DrawnText(String text, int x, int y) {
    }

    public final List<DrawnText> texts = new ArrayList<>();

    /** Fills a rectangle. */
    public void method_25294(int x1, int y1, int x2, int y2, int colour) {
    }

    /** Draws a text centred on x. */
    public void method_27534(class_327 renderer, class_2561 text, int centreX, int y, int colour) {
        texts.add(new DrawnText(text.getString(), centreX - renderer.method_1727(text.getString()) / 2, y));
    }

    /** Draws a text from x. */
    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int colour) {
        texts.add(new DrawnText(text.getString(), x, y));
    }
}

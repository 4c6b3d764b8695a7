package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's screen (intermediary name class_437): opened by the client with the
 * window's size, it keeps its widgets until they are cleared and draws them after its background.
 */
public class class_437 {
    public static final int KEY_ESCAPE = 256;

    public final class_2561 title;
    /** The client, set when the screen opens. */
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    private final List<class_4185> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** The client opens the screen. */
    public final void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.textRenderer;
        method_25426();
    }

    /** Builds the widgets. */
    protected void method_25426() {
    }

    /** Clears the widgets and builds them again. */
    protected void method_41843() {
        method_37067();
        method_25426();
    }

    /** Clears the widgets. */
    protected void method_37067() {
        widgets.clear();
    }

    /** Adds a widget. */
    protected <T extends class_4185> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<class_4185> getWidgets() {
        return List.copyOf(widgets);
    }

    /** Draws the background. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** Draws the screen: the background, then the widgets. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4185 widget : widgets) {
            widget.render(context, field_22793);
        }
    }

    /** Closes the screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Whether Esc closes the screen. */
    public boolean method_25422() {
        return true;
    }

    /** The mouse wheel turned; true when the screen used it. */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** A key is pressed: Esc closes the screen when it allows. */
    public boolean keyPressed(int key) {
        if (key == KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }
}

package net.minecraft;

/** Stand-in for Minecraft's button (intermediary name class_4185): a label, a place and an action. */
public class class_4185 {
    /** What pressing the button does. */
    public interface PressAction {
        void onPress(class_4185 button);
    }

    /** Builds a button. */
    public static class Builder {
        private final class_2561 message;
        private final PressAction onPress;
        private int x;
        private int y;
        private int width;
        private int height;

        Builder(class_2561 message, PressAction onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Its place and size. */
        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(this);
        }
    }

    /** Whether the button can be pressed. */
    public boolean field_22763 = true;
    public final class_2561 message;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    private final PressAction onPress;

    private class_4185(Builder builder) {
        this.message = builder.message;
        this.onPress = builder.onPress;
        this.x = builder.x;
        this.y = builder.y;
        this.width = builder.width;
        this.height = builder.height;
    }

    public static Builder method_46430(class_2561 message, PressAction onPress) {
        return new Builder(message, onPress);
    }

    /** A click: runs the action when the button is active. */
    public void press() {
        if (field_22763) {
            onPress.onPress(this);
        }
    }

    /** Draws its label centred on the button. */
    public void render(class_332 context, class_327 renderer) {
        context.method_27534(renderer, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}

package net.minecraft;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Stand-in for Minecraft's server level (intermediary name class_3218). */
public class class_3218 extends class_1937 {
    private long gameTime;

    public long method_75260() {
        return gameTime;
    }

    /** Its tick: the game time advances and every entity ticks. */
    public void method_18765(BooleanSupplier hasTimeLeft) {
        gameTime++;
        for (class_1297 entity : new ArrayList<>(entities)) {
            entity.tick();
        }
    }

    /** The nearest player within maxDistance of a point, or null. */
    public class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative) {
        class_243 point = new class_243(x, y, z);
        class_1657 nearest = null;
        double best = maxDistance * maxDistance;
        for (class_1657 player : method_18456()) {
            double distanceSq = player.method_5707(point);
            if (distanceSq <= best) {
                best = distanceSq;
                nearest = player;
            }
        }
        return nearest;
    }

    /** The nearest player within maxDistance of an entity, or null. */
    public class_1657 method_18460(class_1297 entity, double maxDistance) {
        return method_18459(entity.method_23317(), entity.method_23318(), entity.method_23321(), maxDistance, false);
    }
}

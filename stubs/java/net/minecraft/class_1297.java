package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's entity (intermediary name class_1297): a position in a level. */
public class class_1297 {
    private static int nextId = 1;

    private final int id = nextId++;
    private final class_1937 level;
    private final List<class_1297> passengers = new ArrayList<>();
    private class_1297 vehicle;
    private double x;
    private double y;
    private double z;
    /** The entity's age in ticks. */
    public int field_6012;

    public class_1297(class_1937 level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        if (level != null) {
            level.addEntity(this);
        }
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** One game tick: the entity ages. */
    public void tick() {
        field_6012++;
    }

    public void startRiding(class_1297 vehicle) {
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
    }

    /** Has passengers. */
    public boolean method_5782() {
        return !passengers.isEmpty();
    }

    /** Is riding. */
    public boolean method_5765() {
        return vehicle != null;
    }

    /** Squared distance to another entity. */
    public double method_5858(class_1297 other) {
        return method_5707(new class_243(other.x, other.y, other.z));
    }

    /** Squared distance to a point. */
    public double method_5707(class_243 point) {
        double dx = x - point.x;
        double dy = y - point.y;
        double dz = z - point.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public int method_5628() {
        return id;
    }

    /** The block the entity stands in. */
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public class_1937 method_73183() {
        return level;
    }
}

package net.minecraft;

/** Stand-in for Minecraft's particle (intermediary name class_703): a position and an age. */
public class class_703 {
    protected double field_3874;
    protected double field_3854;
    protected double field_3871;
    private final int maxAge;
    public int age;

    public class_703(double x, double y, double z, int maxAge) {
        this.field_3874 = x;
        this.field_3854 = y;
        this.field_3871 = z;
        this.maxAge = maxAge;
    }

    /** Its tick: the particle ages. */
    public void method_3070() {
        age++;
    }

    public boolean isAlive() {
        return age < maxAge;
    }
}

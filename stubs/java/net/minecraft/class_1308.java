package net.minecraft;

/** Stand-in for Minecraft's mob (intermediary name class_1308): an entity with AI. */
public class class_1308 extends class_1297 {
    public final class_1355 goalSelector = new class_1355();
    /** AI ticks that ran. */
    public int aiTicks;

    public class_1308(class_1937 level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    public void tick() {
        super.tick();
        method_6023();
    }

    /** Its AI tick: the goal selector ticks. */
    public void method_6023() {
        aiTicks++;
        goalSelector.method_6275();
    }
}

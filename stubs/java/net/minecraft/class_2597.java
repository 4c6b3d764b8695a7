package net.minecraft;

/** Stand-in for Minecraft's conduit block entity (intermediary name class_2597). */
public class class_2597 extends class_2586 {
    public class_2597(class_2338 pos) {
        super(pos);
    }
}

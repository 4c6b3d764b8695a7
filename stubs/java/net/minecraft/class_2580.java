package net.minecraft;

/** Stand-in for Minecraft's beacon block entity (intermediary name class_2580). */
public class class_2580 extends class_2586 {
    public class_2580(class_2338 pos) {
        super(pos);
    }
}

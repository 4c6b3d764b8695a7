package net.minecraft;

/** Stand-in for Minecraft's end portal block entity (intermediary name class_2640); the end gateway's extends it. */
public class class_2640 extends class_2586 {
    public class_2640(class_2338 pos) {
        super(pos);
    }
}

package net.minecraft;

/** Stand-in for Minecraft's fluid state (intermediary name class_3610): a plain type. */
public class class_3610 {
}

package net.minecraft;

/** Stand-in for Minecraft's block entity render state (intermediary name class_11954): a plain type. */
public class class_11954 {
}

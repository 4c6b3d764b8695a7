package net.minecraft;

/** Stand-in for Minecraft's wire orientation of a neighbour update (intermediary name class_9904): a plain type. */
public class class_9904 {
}

package net.minecraft;

/** Stand-in for Minecraft's block (intermediary name class_2248): a plain type. */
public class class_2248 {
}

package net.minecraft;

/** Stand-in for Minecraft's block state (intermediary name class_2680): a plain type. */
public class class_2680 {
}

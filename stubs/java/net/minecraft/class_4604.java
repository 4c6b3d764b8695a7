package net.minecraft;

/** Stand-in for Minecraft's frustum (intermediary name class_4604): a plain type. */
public class class_4604 {
}

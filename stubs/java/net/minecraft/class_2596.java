package net.minecraft;

/** Stand-in for Minecraft's network packet (intermediary name class_2596): a plain type. */
public interface class_2596<T> {
}

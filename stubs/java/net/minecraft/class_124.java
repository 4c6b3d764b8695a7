package net.minecraft;

/** Stand-in for Minecraft's text colours (intermediary name class_124): the three the mod uses. */
public enum class_124 {
    /** Green. */
    field_1060,
    /** Red. */
    field_1061,
    /** Yellow. */
    field_1065
}

package com.terraformersmc.modmenu.api;

/** Stand-in for ModMenu's API: a mod's "modmenu" entrypoint. */
public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}

package net.fabricmc.api;

/** Stand-in for Fabric Loader's API: a mod's "main" entrypoint. */
public interface ModInitializer {
    void onInitialize();
}

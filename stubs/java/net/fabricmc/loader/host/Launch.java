package net.fabricmc.loader.host;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Part of the Fabric Loader stand-in: the start. Run with the host's java agent, which has
 * already applied the mods' mixin configs; this runs the mods' entrypoints and hands over to the
 * game's main. The game dir is the first argument, or the working directory.
 */
public final class Launch {
    private Launch() {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "");
        FabricLoader.getInstance().start(gameDir);
        net.minecraft.client.main.Main.main(args);
    }
}

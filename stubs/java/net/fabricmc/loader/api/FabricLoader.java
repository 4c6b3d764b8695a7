package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

/**
 * Stand-in for Fabric Loader: the loader as the mod sees it, and the loader's own part. It finds
 * each mod's fabric.mod.json on the class path (one for each jar or folder), answers isModLoaded
 * from their ids, names their mixin configs for the host's java agent
 * (net.fabricmc.loader.host.MixinAgent), and at start calls the "main" entrypoints, then the
 * "client" ones. The config dir is {@code <game dir>/config}.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, JsonObject> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of("").toAbsolutePath();
    private boolean started;

    private FabricLoader() {
        try {
            Enumeration<URL> found = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject metadata = JsonParser.parseReader(reader).getAsJsonObject();
                    mods.putIfAbsent(metadata.get("id").getAsString(), metadata);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** The mixin config files that the mods name, in the order the mods were found. */
    public List<String> getMixinConfigs() {
        List<String> configs = new ArrayList<>();
        for (JsonObject metadata : mods.values()) {
            if (metadata.has("mixins")) {
                for (JsonElement config : metadata.getAsJsonArray("mixins")) {
                    configs.add(config.getAsString());
                }
            }
        }
        return configs;
    }

    /** A new instance of each class that the mods declare under this entrypoint key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject metadata : mods.values()) {
            JsonObject declared = metadata.getAsJsonObject("entrypoints");
            JsonArray classes = declared != null ? declared.getAsJsonArray(key) : null;
            for (JsonElement name : classes != null ? classes : new JsonArray()) {
                try {
                    Class<?> cls = Class.forName(name.getAsString(), true, ClassLoader.getSystemClassLoader());
                    entrypoints.add(type.cast(cls.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + name, e instanceof InvocationTargetException
                        ? e.getCause() : e);
                }
            }
        }
        return Collections.unmodifiableList(entrypoints);
    }

    /**
     * The client starts: the game dir is set, then every "main" entrypoint runs, then every
     * "client" one. A second call does nothing.
     */
    public synchronized void start(Path gameDirectory) {
        if (started) {
            return;
        }
        started = true;
        gameDir = gameDirectory.toAbsolutePath();
        getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }
}

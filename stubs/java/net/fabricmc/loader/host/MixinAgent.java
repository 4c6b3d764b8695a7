package net.fabricmc.loader.host;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Part of the Fabric Loader stand-in: a java agent that does the loader's Mixin work. It
 * bootstraps the real Mixin library on the client side, adds the mixin configs that the mods'
 * fabric.mod.json files name, and passes every class that the application class loader defines
 * through the Mixin transformer.
 */
public final class MixinAgent {
    private static final String[] SKIPPED = {
        "java/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/", "net/fabricmc/loader/host/"
    };

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        MixinBootstrap.init();
        for (String config : FabricLoader.getInstance().getMixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
        ClassLoader application = ClassLoader.getSystemClassLoader();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (loader != application || name == null || redefined != null || skipped(name)) {
                    return null;
                }
                try {
                    String className = name.replace('/', '.');
                    byte[] transformed = transformer.transformClassBytes(className, className, bytes);
                    return transformed == bytes ? null : transformed;
                } catch (Throwable t) {
                    // The JVM swallows what a ClassFileTransformer throws, so it is printed here.
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }

    private static boolean skipped(String name) {
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}

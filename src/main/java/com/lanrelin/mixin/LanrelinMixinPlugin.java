/*
 * Mixin config plugin that holds back one of this mod's mixins for each of three other mods.
 * onLoad asks FabricLoader whether lithium, krypton and entityculling are loaded and stores the
 * answers. shouldApplyMixin, which Mixin calls after onLoad for each mixin in the config, then
 * refuses the matching mixin class and lets every other mixin apply. The remaining hooks add or
 * change nothing.
 */
package com.lanrelin.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin plugin for selective module loading and conflict resolution.
 * Prevents incompatible mixins from applying when specific mods are loaded.
 */
public class LanrelinMixinPlugin implements IMixinConfigPlugin {

    /**
     * Compared with equals against the full mixin class name, so renaming or moving one of these
     * mixin classes stops it from being skipped.
     */
    private static final String MIXIN_ENTITY_AI = "com.lanrelin.mixin.entity.EntityAIMixin";
    private static final String MIXIN_SERVER_PACKET = "com.lanrelin.mixin.network.ServerPacketMixin";
    private static final String MIXIN_ENTITY_RENDER = "com.lanrelin.mixin.client.rendering.EntityRenderDispatcherMixin";

    private boolean hasLithium;
    private boolean hasKrypton;

    private boolean hasEntityCulling;

    @Override
    public void onLoad(String mixinPackage) {
        FabricLoader loader = FabricLoader.getInstance();
        hasLithium = loader.isModLoaded("lithium");
        hasKrypton = loader.isModLoaded("krypton");
        hasEntityCulling = loader.isModLoaded("entityculling");
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the config's own refmap setting.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (hasLithium && MIXIN_ENTITY_AI.equals(mixinClassName)) {
            return false;
        }
        if (hasKrypton && MIXIN_SERVER_PACKET.equals(mixinClassName)) {
            return false;
        }
        if (hasEntityCulling && MIXIN_ENTITY_RENDER.equals(mixinClassName)) {
            return false;
        }
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}

/*
 * Decides whether the Oritech mixins may apply by checking Oritech's bytecode once in onLoad,
 * before Mixin asks shouldApplyMixin about any target. The result stays in a static volatile field
 * that CompatibilityStatus reads later. Hook groups are reported through system properties:
 * SKIPPED is set up front when Oritech is unsupported, and APPLIED after each mixin applies.
 */
package com.calnonix.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Checks Oritech's bytecode before any mixin applies: the two Oritech mixins apply only when the call chain matches.
 * The outcome is kept for CompatibilityStatus, and each hook group's apply status goes to the system properties
 * that HookStatus reads.
 */
public final class CalnoNixMixinPlugin implements IMixinConfigPlugin {
    private static final String ORITECH_PACKAGE = "rearth.oritech.";

    /**
     * This placeholder result is what callers see if onLoad never ran.
     */
    private static volatile OritechCallChain.Result oritech =
            OritechCallChain.Result.unsupported("the CalnoNix mixin config was not loaded");

    public static boolean oritechSupported() {
        return oritech.supported();
    }

    public static String oritechDetail() {
        return oritech.detail();
    }

    @Override
    public void onLoad(String mixinPackage) {
        oritech = OritechCallChain.inspect(MixinService.getService().getBytecodeProvider());
        // The Oritech group is marked SKIPPED only when the check fails. Otherwise the property is
        // left for postApply to set.
        if (!oritech.supported()) System.setProperty("calnonix.hooks.oritech", "SKIPPED");
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Mixins aimed at other packages, such as Minecraft's, always apply; Oritech targets apply
        // only when the chain matched.
        return oritech.supported() || !targetClassName.startsWith(ORITECH_PACKAGE);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the mixin config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // The group comes from the target's package prefix, so every non-Oritech target counts as
        // minecraft.
        String group = targetClassName.startsWith(ORITECH_PACKAGE) ? "oritech" : "minecraft";
        System.setProperty("calnonix.hooks." + group, "APPLIED");
    }
}

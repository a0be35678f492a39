/*
 * Decides, for each mixin in the config, whether it is applied. onLoad probes AE2LT classes once
 * through the bytecode provider to set the modern flag. shouldApplyMixin then routes JEI preview
 * mixins to method-signature probes through hasMethod and enables the modern package only when
 * that flag is set. When the flag is set it also disables three named collector and workbench
 * mixins. A probe class that is not found counts as absent, while an I/O error during a probe
 * stops loading with an IllegalStateException.
 */
package dev.miveza.mixin;

import dev.miveza.compat.JeiPreviewCompatibility;
import dev.miveza.compat.UpstreamApiPresence;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/// Chooses which mixins apply, depending on which AE2LT and JEI preview
/// members are present, before Mixin resolves their targets.
public final class UpstreamMixinPlugin implements IMixinConfigPlugin {
    /**
     * Set once in onLoad and read by every shouldApplyMixin call, so onLoad has to run first.
     */
    private boolean modern;

    @Override public void onLoad(String mixinPackage) {
        // The lambda answers each presence question by asking the bytecode provider for the named
        // class node.
        modern = UpstreamApiPresence.available(name -> {
            try {
                return MixinService.getService().getBytecodeProvider().getClassNode(name) != null;
            } catch (ClassNotFoundException optional) {
                // A missing probe class just means that API is absent.
                return false;
            } catch (IOException e) {
                throw new IllegalStateException("Could not inspect AE2LT API " + name, e);
            }
        });
    }

    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String target, String mixin) {
        // The JEI package is checked first, so its mixins depend only on their method probes and
        // never on the modern flag.
        if (mixin.startsWith("dev.miveza.mixin.jei.")) {
            // Each JEI preview mixin applies only if the members it needs exist.
            return mixin.endsWith("MultiblockSceneFitMixin")
                    ? JeiPreviewCompatibility.scenePatch(UpstreamMixinPlugin::hasMethod)
                    : mixin.endsWith("ModernJeiMultiblockLayoutMixin")
                    ? JeiPreviewCompatibility.modernLayoutPatch(UpstreamMixinPlugin::hasMethod)
                    : JeiPreviewCompatibility.categoryPatch(UpstreamMixinPlugin::hasMethod);
        }
        if (mixin.startsWith("dev.miveza.mixin.modern.")) return modern;
        // Outside both packages a mixin applies unless modern is true and it is one of these
        // three.
        return !modern || !Set.of(
                "dev.miveza.mixin.CollectorInventoryMixin",
                "dev.miveza.mixin.CollectorMixin",
                "dev.miveza.mixin.CoilWorkbenchMixin").contains(mixin);
    }
    /**
     * Matches the method name and JVM descriptor joined together, such as "fit(II)V"; overloads
     * with other descriptors do not match.
     */
    private static boolean hasMethod(String className, String signature) {
        try {
            ClassNode owner = MixinService.getService().getBytecodeProvider().getClassNode(className);
            // A missing class or method is a normal probe result; I/O failures
            // are not treated as present.
            return owner != null && owner.methods.stream().anyMatch(
                    method -> (method.name + method.desc).equals(signature));
        } catch (ClassNotFoundException optional) {
            return false;
        } catch (IOException e) {
            throw new IllegalStateException("Could not inspect optional JEI preview API " + className, e);
        }
    }
    /**
     * This plugin keeps no target bookkeeping, adds no mixins through getMixins and edits no class
     * nodes.
     */
    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
    @Override public void postApply(String target, ClassNode node, String mixin, IMixinInfo info) {}
}

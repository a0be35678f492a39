/*
 * Suppresses the connector's own world-stage rendering while an output selection is active, so
 * OutputConnectorRenderer's view is the only one drawn.
 */
package dev.miveza.mixin;

import dev.miveza.client.OutputConnectorRenderer;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With Pseudo, the mixin tolerates either of the two listed class names being absent, so it
 * applies to whichever renderer class exists.
 */
@Pseudo
@Mixin(targets = { "com.moakiee.ae2lt.client.WirelessConnectorRenderer", "com.moakiee.ae2lt.client.render.WirelessConnectorRenderer" }, remap = false)
public abstract class OutputConnectorRendererMixin {
    @Inject(method = "onRenderLevelStage", at = @At("HEAD"), cancellable = true)
    private static void miveZa$outputSelection(RenderLevelStageEvent event, CallbackInfo ci) {
        // The whole original render pass is skipped, not just its selection overlay.
        if (OutputConnectorRenderer.hasOutputSelection()) ci.cancel();
    }
}

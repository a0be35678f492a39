package dev.miveza.mixin;

import dev.miveza.output.tool.OutputConnectorClient;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MouseHandler.class, remap = false)
public abstract class OutputConnectorScrollMixin {
    /**
     * Shift and the wheel, with an output source selected, cycle the source slot instead of the
     * hotbar.
     */
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void miveZa$cycleOutputSlot(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (OutputConnectorClient.scroll(window, yOffset)) ci.cancel();
    }
}

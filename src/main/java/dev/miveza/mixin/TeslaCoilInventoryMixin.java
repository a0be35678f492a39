/*
 * Makes the Tesla coil inventory accept the TRANSCENDENT item wherever it checks for overload
 * crystal dust.
 */
package dev.miveza.mixin;

import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilInventory;

import dev.miveza.ModContent;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TeslaCoilInventory.class, remap = false)
public abstract class TeslaCoilInventoryMixin {
    @Inject(method = "isOverloadCrystalDust", at = @At("HEAD"), cancellable = true)
    private void miveZa$acceptTranscendent(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces true: empty stacks and other items still go through the original check,
        // so the items it already accepts keep working.
        if (!stack.isEmpty() && stack.is(ModContent.TRANSCENDENT.get())) cir.setReturnValue(true);
    }
}

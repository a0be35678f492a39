package dev.miveza.mixin;

import com.moakiee.ae2lt.blockentity.FirmamentConversionCoreBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a loaded Firmament conversion core process when it sits in the overworld
 * on the server, falling back to the original check everywhere else.
 */
@Mixin(value = FirmamentConversionCoreBlockEntity.class, remap = false)
public abstract class FirmamentRecoveryMixin {
    /**
     * Runs before the original check. When no value is set here, the original check decides, so
     * the client and other dimensions keep their behaviour.
     */
    @Inject(method = "canProcessHere", at = @At("HEAD"), cancellable = true)
    private void overworldPlacement(CallbackInfoReturnable<Boolean> cir) {
        FirmamentConversionCoreBlockEntity core = (FirmamentConversionCoreBlockEntity) (Object) this;
        if (!core.isRemoved()
                && core.getLevel() instanceof ServerLevel level
                && level.dimension() == Level.OVERWORLD) {
            // Setting a value cancels the original body.
            cir.setReturnValue(true);
        }
    }
}

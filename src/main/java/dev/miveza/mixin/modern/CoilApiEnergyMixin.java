/*
 * Mixin into the workbench adapter's energyBuffer method that, when the adapter's device is a coil
 * device, returns the shared CoilEnergy buffer before the method body runs; any other device falls
 * through to the adapter's own buffer.
 */
package dev.miveza.mixin.modern;

import com.moakiee.ae2lt.api.device.WorkbenchDevice;
import com.moakiee.ae2lt.blockentity.workbench.AddonWorkbenchAdapter;
import com.moakiee.ae2lt.device.energy.DeviceEnergyBuffer;

import dev.miveza.compat.modern.ModernUpstreamApi;
import dev.miveza.tool.CoilEnergy;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AddonWorkbenchAdapter.class, remap = false)
public abstract class CoilApiEnergyMixin {
    /**
     * Shadows the adapter's final device field so the injection can check its type.
     */
    @Shadow @Final private WorkbenchDevice device;

    @Inject(method = "energyBuffer", at = @At("HEAD"), cancellable = true)
    private void coilEnergy(CallbackInfoReturnable<DeviceEnergyBuffer> result) {
        // Setting the return value cancels the original method, so coil devices never reach the
        // normal buffer lookup.
        if (device instanceof ModernUpstreamApi.CoilDevice) result.setReturnValue(CoilEnergy.INSTANCE);
    }
}

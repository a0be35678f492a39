// Stand-in for AE2LT's AddonWorkbenchAdapter: the workbench's handling of a device that another mod
// registered through DeviceWorkbenchApi, with the energy buffer the workbench keeps for it.
package com.moakiee.ae2lt.blockentity.workbench;

import com.moakiee.ae2lt.api.device.WorkbenchDevice;
import com.moakiee.ae2lt.device.energy.DeviceEnergyBuffer;

import net.minecraft.world.item.ItemStack;

public final class AddonWorkbenchAdapter {
    private final WorkbenchDevice device;
    private final DeviceEnergyBuffer buffer = new DeviceEnergyBuffer() {};

    public AddonWorkbenchAdapter(WorkbenchDevice device) {
        this.device = device;
    }

    public DeviceEnergyBuffer energyBuffer() {
        return buffer;
    }

    /** Returns true when the tick changed the device stack. */
    public boolean serverTick(ItemStack stack, WorkbenchDevice.Context context) {
        return device.serverTick(stack, context);
    }
}

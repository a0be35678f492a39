// Stand-in for AE2LT's DeviceWorkbenchAdapters: finds how the device workbench handles a device
// stack, from the devices registered through DeviceWorkbenchApi.
package com.moakiee.ae2lt.blockentity.workbench;

import com.moakiee.ae2lt.api.device.DeviceWorkbenchApi;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class DeviceWorkbenchAdapters {
    private DeviceWorkbenchAdapters() {}

    public static Optional<AddonWorkbenchAdapter> get(ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        return DeviceWorkbenchApi.find(BuiltInRegistries.ITEM.getKey(stack.getItem())).map(AddonWorkbenchAdapter::new);
    }
}

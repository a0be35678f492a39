// Stand-in for AE2LT's DeviceWorkbenchApi: the registry of workbench devices, by device item id.
package com.moakiee.ae2lt.api.device;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class DeviceWorkbenchApi {
    private static final Map<ResourceLocation, WorkbenchDevice> DEVICES = new ConcurrentHashMap<>();

    private DeviceWorkbenchApi() {}

    /** Registers the device behind the item with this id; a later registration replaces an earlier one. */
    public static void register(ResourceLocation itemId, WorkbenchDevice device) {
        DEVICES.put(Objects.requireNonNull(itemId), Objects.requireNonNull(device));
    }

    /** The device registered for the item with this id. */
    public static Optional<WorkbenchDevice> find(ResourceLocation itemId) {
        return Optional.ofNullable(DEVICES.get(itemId));
    }
}

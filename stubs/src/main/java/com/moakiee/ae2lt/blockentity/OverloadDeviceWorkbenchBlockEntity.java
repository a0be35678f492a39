// Stand-in for AE2LT's OverloadDeviceWorkbenchBlockEntity: an ME grid node with a device slot; each
// server tick it ticks the device in the slot through the device's workbench adapter.
package com.moakiee.ae2lt.blockentity;

import com.moakiee.ae2lt.api.device.WorkbenchDevice;
import com.moakiee.ae2lt.blockentity.workbench.DeviceWorkbenchAdapters;
import com.moakiee.ae2lt.registry.ModBlocks;

import appeng.api.inventories.InternalInventory;
import appeng.api.inventories.PlatformInventoryWrapper;
import appeng.api.networking.IGrid;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class OverloadDeviceWorkbenchBlockEntity extends AENetworkedBlockEntity {
    private final InternalInventory devices = new PlatformInventoryWrapper(new ItemStackHandler(1));

    public OverloadDeviceWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.OVERLOAD_DEVICE_WORKBENCH_ENTITY.get(), pos, state);
    }

    public InternalInventory getDeviceInventory() {
        return devices;
    }

    /** The grid the workbench is on, or null when it has none. */
    public IGrid getGrid() {
        return getMainNode().getGrid();
    }

    public void serverTick() {
        ItemStack device = devices.getStackInSlot(0);
        if (device.isEmpty() || !(level instanceof ServerLevel server)) return;
        var context = new WorkbenchDevice.Context(server, worldPosition, getGrid());
        DeviceWorkbenchAdapters.get(device).ifPresent(adapter -> {
            if (adapter.serverTick(device, context)) setChanged();
        });
    }
}

// Stand-in for AE2LT's WorkbenchDevice: an item that the device workbench accepts, with a core
// slot, installable modules and stored energy, ticked while it sits in the workbench.
package com.moakiee.ae2lt.api.device;

import java.util.List;

import appeng.api.networking.IGrid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface WorkbenchDevice {
    /** Where the workbench ticking the device stands, and the grid it is on (null when it has none). */
    record Context(ServerLevel level, BlockPos pos, IGrid grid) {}

    ItemStack core(ItemStack device);

    boolean canPlaceCore(ItemStack device, ItemStack core);

    void setCore(ItemStack device, ItemStack core);

    List<ItemStack> modules(ItemStack device);

    String moduleId(ItemStack module);

    int maxInstallAmount(ItemStack module);

    boolean canInstallOne(ItemStack device, ItemStack module);

    boolean installOne(ItemStack device, ItemStack module);

    ItemStack uninstallOne(ItemStack device, String id);

    ItemStack uninstallAll(ItemStack device, String id);

    long storedEnergy(ItemStack device);

    long energyCapacity(ItemStack device);

    void onInserted(ItemStack device);

    void onModulesChanged(ItemStack device, boolean clientSide);

    /** Returns true when the tick changed the device stack. */
    boolean serverTick(ItemStack device, Context context);
}

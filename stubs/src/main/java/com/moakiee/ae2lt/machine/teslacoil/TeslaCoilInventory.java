// Stand-in for AE2LT's TeslaCoilInventory: the Tesla coil's two slots, overload crystal dust in
// slot 0 and one lightning collapse matrix in slot 1.
package com.moakiee.ae2lt.machine.teslacoil;

import com.moakiee.ae2lt.registry.ModItems;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class TeslaCoilInventory extends ItemStackHandler implements InternalInventory {
    public static final int DUST_SLOT = 0;
    public static final int MATRIX_SLOT = 1;

    private final Runnable onChange;

    public TeslaCoilInventory(Runnable onChange) {
        super(2);
        this.onChange = onChange;
    }

    public boolean isOverloadCrystalDust(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModItems.OVERLOAD_CRYSTAL_DUST.get());
    }

    public boolean isMatrix(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModItems.LIGHTNING_COLLAPSE_MATRIX.get());
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return slot == DUST_SLOT ? isOverloadCrystalDust(stack) : isMatrix(stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return slot == MATRIX_SLOT ? 1 : 64;
    }

    /** Takes only what the slot accepts, and at most one matrix; anything else is ignored. */
    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        if (!stack.isEmpty() && !isItemValid(slot, stack)) return;
        super.setStackInSlot(slot, stack.isEmpty() ? ItemStack.EMPTY
                : stack.copyWithCount(Math.min(stack.getCount(), getSlotLimit(slot))));
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        super.setStackInSlot(slot, stack);
    }

    @Override
    protected void onContentsChanged(int slot) {
        onChange.run();
    }
}

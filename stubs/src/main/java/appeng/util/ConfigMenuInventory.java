// Stand-in for AE2's ConfigMenuInventory: the item-slot view of a generic inventory; item keys show
// as item stacks of their amount, and setting a stack sets its item and count as the slot's stack.
package appeng.util;

import appeng.api.config.Actionable;
import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.helpers.externalstorage.GenericStackInv;

import net.minecraft.world.item.ItemStack;

public class ConfigMenuInventory implements InternalInventory {
    private final GenericStackInv inv;

    public ConfigMenuInventory(GenericStackInv inv) {
        this.inv = inv;
    }

    /** Other keys than items have no item form here and show as empty. */
    @Override
    public ItemStack getStackInSlot(int slot) {
        GenericStack stack = inv.getStack(slot);
        return stack != null && stack.what() instanceof AEItemKey item
                ? item.toStack((int) Math.min(Integer.MAX_VALUE, Math.max(1L, stack.amount()))) : ItemStack.EMPTY;
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        inv.setStack(slot, stack.isEmpty() ? null : new GenericStack(AEItemKey.of(stack), stack.getCount()));
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return !stack.isEmpty() && inv.isAllowedIn(slot, AEItemKey.of(stack));
    }

    @Override
    public int getSlotLimit(int slot) {
        return Integer.MAX_VALUE;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        GenericStack stack = inv.getStack(slot);
        if (!(stack != null && stack.what() instanceof AEItemKey item)) {
            return ItemStack.EMPTY;
        }
        long extracted = inv.extract(slot, item, amount, simulate ? Actionable.SIMULATE : Actionable.MODULATE);
        return extracted <= 0 ? ItemStack.EMPTY : item.toStack((int) extracted);
    }

    /** Returns what was not inserted. */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return stack;
        }
        long inserted = inv.insert(slot, AEItemKey.of(stack), stack.getCount(),
                simulate ? Actionable.SIMULATE : Actionable.MODULATE);
        return stack.copyWithCount(stack.getCount() - (int) inserted);
    }
}

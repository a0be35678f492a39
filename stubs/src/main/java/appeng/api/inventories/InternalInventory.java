// Stand-in for AE2's InternalInventory: an item inventory addressed by slot, as menu slots see it.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory {
    ItemStack getStackInSlot(int slot);

    /** Puts the stack into the slot as it is, without checks. */
    void setItemDirect(int slot, ItemStack stack);

    boolean isItemValid(int slot, ItemStack stack);

    int getSlotLimit(int slot);

    ItemStack extractItem(int slot, int amount, boolean simulate);
}

// Stand-in for NeoForge's ItemHandlerHelper: inserting a stack into an item handler as a whole.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Tops up slots holding the same item first, then fills empty slots; returns what is left. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        ItemStack left = stack.copy();
        for (int slot = 0; slot < inventory.getSlots() && !left.isEmpty(); slot++) {
            ItemStack here = inventory.getStackInSlot(slot);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, left)) {
                left = inventory.insertItem(slot, left, simulate);
            }
        }
        for (int slot = 0; slot < inventory.getSlots() && !left.isEmpty(); slot++) {
            if (inventory.getStackInSlot(slot).isEmpty()) left = inventory.insertItem(slot, left, simulate);
        }
        return left;
    }
}

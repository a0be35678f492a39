// Stand-in for NeoForge's IItemHandler: numbered item slots that stacks can be inserted into and
// extracted from, each call either only simulated or carried out.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what was not (or would not be) taken; the offered stack is left as it is. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what came (or would come) out, at most amount. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);
}

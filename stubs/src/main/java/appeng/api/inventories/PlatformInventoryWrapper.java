// Stand-in for AE2's PlatformInventoryWrapper: an item handler seen as an internal inventory.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Forwards each call unchanged to the wrapped item handler. Setting a slot directly throws
 * UnsupportedOperationException unless the handler is an IItemHandlerModifiable.
 */
public final class PlatformInventoryWrapper implements InternalInventory {
    private final IItemHandler handler;

    public PlatformInventoryWrapper(IItemHandler handler) {
        this.handler = handler;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return handler.getStackInSlot(slot);
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        if (!(handler instanceof IItemHandlerModifiable modifiable)) {
            throw new UnsupportedOperationException("the item handler cannot set slots: " + handler);
        }
        modifiable.setStackInSlot(slot, stack);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return handler.isItemValid(slot, stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return handler.getSlotLimit(slot);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return handler.extractItem(slot, amount, simulate);
    }
}

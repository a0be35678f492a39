// Stand-in for AE2's StorageCells: finds the storage inside a cell item stack.
package appeng.api.storage;

import appeng.items.storage.BasicStorageCell;
import appeng.me.cells.BasicCellInventory;

import net.minecraft.world.item.ItemStack;

public final class StorageCells {
    private StorageCells() {}

    /** Null when the stack is no storage cell; saver runs after every change the cell keeps. */
    public static StorageCell getCellInventory(ItemStack stack, Runnable saver) {
        return stack.getItem() instanceof BasicStorageCell cell ? new BasicCellInventory(cell, stack, saver) : null;
    }
}

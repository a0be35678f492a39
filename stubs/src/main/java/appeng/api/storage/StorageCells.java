// Stand-in for AE2's StorageCells: finds the storage inside a cell item stack, through AE2's own
// cells or the cell handlers other mods registered.
package appeng.api.storage;

import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.StorageCell;
import appeng.items.storage.BasicStorageCell;
import appeng.me.cells.BasicCellInventory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;

public final class StorageCells {
    private static final List<ICellHandler> HANDLERS = new CopyOnWriteArrayList<>();

    private StorageCells() {}

    public static void addCellHandler(ICellHandler handler) {
        HANDLERS.add(handler);
    }

    /** Null when the stack is no storage cell; saver runs after every change the cell keeps. */
    public static StorageCell getCellInventory(ItemStack stack, Runnable saver) {
        if (stack.getItem() instanceof BasicStorageCell cell) {
            return new BasicCellInventory(cell, stack, saver);
        }
        for (ICellHandler handler : HANDLERS) {
            if (handler.isCell(stack)) {
                return handler.getCellInventory(stack, saver);
            }
        }
        return null;
    }
}

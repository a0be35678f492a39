// Stand-in for AE2's ICellHandler: what another mod registers so that its own cell items hold
// storage in drives.
package appeng.api.storage.cells;

import net.minecraft.world.item.ItemStack;

public interface ICellHandler {
    boolean isCell(ItemStack stack);

    /** The cell's storage; saver runs after every change the cell keeps. */
    StorageCell getCellInventory(ItemStack stack, Runnable saver);
}

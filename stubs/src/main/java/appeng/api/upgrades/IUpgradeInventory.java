// Stand-in for AE2's IUpgradeInventory: a machine's card slots, which take only the cards the
// machine accepts, up to how many of each it accepts.
package appeng.api.upgrades;

import appeng.api.inventories.InternalInventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory extends InternalInventory, Iterable<ItemStack> {
    /** The machine whose cards these are. */
    ItemLike getUpgradableItem();

    boolean isInstalled(ItemLike card);

    boolean isEmpty();

    void clear();

    /** Puts the stack into the free slots that accept it; returns what did not fit. */
    ItemStack addItems(ItemStack stack);

    void writeToNBT(CompoundTag tag, String name, HolderLookup.Provider registries);

    void readFromNBT(CompoundTag tag, String name, HolderLookup.Provider registries);
}

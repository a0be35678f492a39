// Stand-in for AE2's UpgradeInventories: makes the card slots of a machine item.
package appeng.api.upgrades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Makes a fixed number of card slots for one machine item, each holding at most one card. A card
 * is accepted while fewer are installed than the limit Upgrades sets for that card and machine,
 * not counting a copy already in the slot being filled. Each change through setItemDirect or clear
 * runs the callback, but readFromNBT refills the slots without it.
 */
public final class UpgradeInventories {
    private UpgradeInventories() {}

    /** changed runs after every change of the slots. */
    public static IUpgradeInventory forMachine(ItemLike machine, int slots, Runnable changed) {
        return new MachineUpgrades(machine.asItem(), slots, changed);
    }

    private static final class MachineUpgrades implements IUpgradeInventory {
        private final Item machine;
        private final ItemStack[] cards;
        private final Runnable changed;

        MachineUpgrades(Item machine, int slots, Runnable changed) {
            this.machine = machine;
            this.cards = new ItemStack[slots];
            Arrays.fill(cards, ItemStack.EMPTY);
            this.changed = changed;
        }

        private int installed(Item card) {
            int count = 0;
            for (ItemStack stack : cards) {
                if (stack.is(card)) {
                    count += stack.getCount();
                }
            }
            return count;
        }

        @Override
        public ItemLike getUpgradableItem() {
            return machine;
        }

        @Override
        public boolean isInstalled(ItemLike card) {
            return installed(card.asItem()) > 0;
        }

        @Override
        public boolean isEmpty() {
            return Arrays.stream(cards).allMatch(ItemStack::isEmpty);
        }

        @Override
        public void clear() {
            Arrays.fill(cards, ItemStack.EMPTY);
            changed.run();
        }

        @Override
        public ItemStack addItems(ItemStack stack) {
            ItemStack rest = stack.copy();
            for (int slot = 0; slot < cards.length && !rest.isEmpty(); slot++) {
                if (cards[slot].isEmpty() && isItemValid(slot, rest)) {
                    setItemDirect(slot, rest.split(getSlotLimit(slot)));
                }
            }
            return rest;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return cards[slot];
        }

        @Override
        public void setItemDirect(int slot, ItemStack stack) {
            cards[slot] = stack.copy();
            changed.run();
        }

        /** A card the machine accepts, while fewer than its maximum are installed. */
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return !stack.isEmpty() && installed(stack.getItem()) - (cards[slot].is(stack.getItem()) ? 1 : 0)
                    < Upgrades.getMaxInstalled(stack.getItem(), machine);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack taken = cards[slot].copyWithCount(Math.min(amount, cards[slot].getCount()));
            if (!simulate && !taken.isEmpty()) {
                ItemStack rest = cards[slot].copy();
                rest.shrink(taken.getCount());
                setItemDirect(slot, rest.isEmpty() ? ItemStack.EMPTY : rest);
            }
            return taken;
        }

        @Override
        public Iterator<ItemStack> iterator() {
            List<ItemStack> view = new ArrayList<>(List.of(cards));
            return view.iterator();
        }

        @Override
        public void writeToNBT(CompoundTag tag, String name, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (ItemStack stack : cards) {
                list.add(stack.isEmpty() ? new CompoundTag() : stack.save(registries));
            }
            tag.put(name, list);
        }

        @Override
        public void readFromNBT(CompoundTag tag, String name, HolderLookup.Provider registries) {
            ListTag list = tag.getList(name, Tag.TAG_COMPOUND);
            for (int slot = 0; slot < cards.length; slot++) {
                cards[slot] = slot < list.size() ? ItemStack.parseOptional(registries, list.getCompound(slot)) : ItemStack.EMPTY;
            }
        }
    }
}

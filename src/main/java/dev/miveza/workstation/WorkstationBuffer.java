/*
 * Nine-slot item store in which each slot keeps a one-count prototype stack plus an int count that
 * may exceed the item's max stack size, up to a capacity read from a supplier
 * (WorkstationSettings::slotLimit by default). Every mutator except load runs the changed
 * callback. Simulation is done on copies, whose capacity is fixed at copy time. Contents persist
 * to NBT as a list of non-empty slots.
 */
package dev.miveza.workstation;

import java.util.Arrays;
import java.util.function.IntSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class WorkstationBuffer {
    public static final int SLOTS = 9;
    public static final int LIMIT = 1_000_000;

    /**
     * The mutators keep a slot's prototype empty exactly when its count is 0.
     */
    private final ItemStack[] items = new ItemStack[SLOTS];
    private final int[] counts = new int[SLOTS];
    private final Runnable changed;
    /**
     * Read on each insert, so a changed setting applies immediately; a copy freezes the value at
     * the time it was made.
     */
    private final IntSupplier capacity;

    public WorkstationBuffer() { this(() -> {}); }

    public WorkstationBuffer(Runnable changed) {
        this(changed, WorkstationSettings::slotLimit);
    }

    private WorkstationBuffer(Runnable changed, IntSupplier capacity) {
        this.changed = changed;
        this.capacity = capacity;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    private void check(int slot) {
        if (slot < 0 || slot >= SLOTS) throw new IllegalArgumentException("workstation slot");
    }

    public ItemStack prototype(int slot) {
        check(slot);
        return items[slot].copy();
    }

    public int count(int slot) {
        check(slot);
        return counts[slot];
    }

    /**
     * An occupied slot accepts only the same item and components. Space is capacity minus count,
     * so with capacity 1,000,000 and 999,990 held, inserting 64 accepts 10. A count above a
     * lowered capacity accepts 0.
     */
    public long insert(int slot, ItemStack stack, long quantity, boolean simulate) {
        check(slot);
        if (stack.isEmpty() || quantity <= 0 || counts[slot] > 0
                && !ItemStack.isSameItemSameComponents(items[slot], stack)) {
            return 0;
        }
        int accepted = (int) Math.min(quantity, Math.max(0, capacity.getAsInt() - counts[slot]));
        if (!simulate && accepted > 0) {
            items[slot] = stack.copyWithCount(1);
            counts[slot] += accepted;
            changed.run();
        }
        return accepted;
    }

    /**
     * Simulation runs the real insert on a throwaway copy. The first pass merges into slots
     * already holding the item, the second fills empty slots. For example, 1,500,000 items with
     * slot 2 at 800,000 put 200,000 in slot 2, 1,000,000 in slot 0 and 300,000 in slot 1.
     */
    public long insert(ItemStack stack, long quantity, boolean simulate) {
        if (simulate) return copy().insert(stack, quantity, false);
        long remaining = quantity;
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < SLOTS && remaining > 0; slot++) {
                if (pass == 0
                        ? counts[slot] > 0 && ItemStack.isSameItemSameComponents(items[slot], stack)
                        : counts[slot] == 0) {
                    remaining -= insert(slot, stack, remaining, false);
                }
            }
        }
        return quantity - remaining;
    }

    /**
     * Yields at most one max stack and at most the held count; 200 held of a 64-stack item with
     * any large request gives 64. A negative request gives EMPTY.
     */
    public ItemStack extract(int slot, int requested, boolean simulate) {
        check(slot);
        int quantity = Math.min(Math.max(0, requested), Math.min(counts[slot], items[slot].getMaxStackSize()));
        if (quantity == 0) return ItemStack.EMPTY;
        ItemStack result = items[slot].copyWithCount(quantity);
        if (!simulate) debit(slot, quantity);
        return result;
    }

    /**
     * Throws on a negative amount or more than is held, so callers should debit amounts measured
     * from this slot. Reaching 0 clears the prototype.
     */
    public void debit(int slot, long quantity) {
        check(slot);
        if (quantity < 0 || quantity > counts[slot]) {
            throw new IllegalArgumentException("workstation debit");
        }
        if (quantity == 0) return;
        counts[slot] -= (int) quantity;
        if (counts[slot] == 0) items[slot] = ItemStack.EMPTY;
        changed.run();
    }

    public WorkstationBuffer copy() {
        return copy(capacity.getAsInt());
    }

    WorkstationBuffer copy(int capacity) {
        WorkstationBuffer copy = new WorkstationBuffer(() -> {}, () -> capacity);
        for (int i = 0; i < SLOTS; i++) {
            copy.items[i] = items[i].copy();
            copy.counts[i] = counts[i];
        }
        return copy;
    }

    /**
     * Unlike insert this ignores capacity, but it throws on a mismatched item or int overflow of
     * the count.
     */
    void restore(int slot, ItemStack stack, long quantity) {
        check(slot);
        if (quantity <= 0) return;
        if (stack.isEmpty() || counts[slot] > 0 && !ItemStack.isSameItemSameComponents(items[slot], stack)
                || quantity > Integer.MAX_VALUE - counts[slot]) {
            throw new IllegalStateException("invalid workstation reservation restore");
        }
        items[slot] = stack.copyWithCount(1);
        counts[slot] += (int) quantity;
        changed.run();
    }

    /**
     * Copies contents only; this buffer keeps its own callback and capacity and fires the callback
     * once.
     */
    public void replace(WorkstationBuffer source) {
        for (int i = 0; i < SLOTS; i++) {
            items[i] = source.items[i].copy();
            counts[i] = source.counts[i];
        }
        changed.run();
    }

    public boolean empty() {
        return Arrays.stream(counts).allMatch(count -> count == 0);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (int i = 0; i < SLOTS; i++) {
            if (counts[i] <= 0) continue;
            CompoundTag slot = new CompoundTag();
            slot.putInt("Slot", i);
            slot.putInt("Quantity", counts[i]);
            slot.put("Item", items[i].save(registries));
            list.add(slot);
        }
        root.put("Entries", list);
        return root;
    }

    /**
     * Does not fire the callback. It drops entries with out-of-range slots, non-positive
     * quantities or unparsable items, and quantities are not capped to capacity. A later entry for
     * the same slot overwrites an earlier one.
     */
    public void load(CompoundTag root, HolderLookup.Provider registries) {
        Arrays.fill(items, ItemStack.EMPTY);
        Arrays.fill(counts, 0);
        ListTag list = root.getList("Entries", Tag.TAG_COMPOUND);
        for (Tag element : list) {
            CompoundTag entry = (CompoundTag) element;
            int slot = entry.getInt("Slot");
            int quantity = entry.getInt("Quantity");
            if (slot < 0 || slot >= SLOTS || quantity < 1) continue;
            ItemStack stack = ItemStack.parseOptional(registries, entry.getCompound("Item"));
            if (stack.isEmpty()) continue;
            items[slot] = stack.copyWithCount(1);
            counts[slot] = quantity;
        }
    }
}

package dev.miveza.multiblock;

import dev.miveza.config.MachineSettings;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * The chamber's output store: 128 entries, each one item prototype with a long count. An entry
 * takes up to the configured slot limit, read at each insert; entries already over a lowered
 * limit keep their count and take no more.
 */
public final class BulkOutputBuffer {
    public static final int ENTRIES = 128;
    private final ItemStack[] prototypes = new ItemStack[ENTRIES];
    private final long[] counts = new long[ENTRIES];

    public BulkOutputBuffer() {
        Arrays.fill(prototypes, ItemStack.EMPTY);
    }

    /** An independent buffer with the same entries, for trying inserts. */
    public BulkOutputBuffer copy() {
        BulkOutputBuffer copy = new BulkOutputBuffer();
        for (int index = 0; index < ENTRIES; index++) {
            copy.prototypes[index] = prototypes[index].copy();
            copy.counts[index] = counts[index];
        }
        return copy;
    }

    /**
     * Inserts up to amount of the stack's item and returns how many fit. Matching entries are
     * topped up first, then empty entries are opened in index order. A simulated insert changes
     * nothing.
     */
    public long insert(ItemStack stack, long amount, boolean simulate) {
        if (stack.isEmpty() || amount <= 0) return 0L;
        long limit = MachineSettings.MULTIBLOCK_OUTPUT_SLOT_LIMIT.get();
        long left = amount;
        for (int index = 0; index < ENTRIES && left > 0; index++) {
            if (prototypes[index].isEmpty() || !ItemStack.isSameItemSameComponents(prototypes[index], stack)) continue;
            // An overfull entry has no room; it is skipped rather than given a negative share.
            long moved = Math.min(left, Math.max(0L, limit - counts[index]));
            if (!simulate) counts[index] += moved;
            left -= moved;
        }
        for (int index = 0; index < ENTRIES && left > 0; index++) {
            if (!prototypes[index].isEmpty()) continue;
            long moved = Math.min(left, limit);
            if (!simulate) {
                prototypes[index] = stack.copyWithCount(1);
                counts[index] = moved;
            }
            left -= moved;
        }
        return amount - left;
    }

    /** The entry's item, one of it, or empty. */
    public ItemStack prototype(int index) {
        return prototypes[index];
    }

    public long count(int index) {
        return counts[index];
    }

    /**
     * Takes up to amount, at most one stack, from an entry; an emptied entry is freed. A simulated
     * extract changes nothing.
     */
    public ItemStack extract(int index, int amount, boolean simulate) {
        if (index < 0 || index >= ENTRIES || amount <= 0 || prototypes[index].isEmpty()) return ItemStack.EMPTY;
        int moved = (int) Math.min(Math.min(amount, counts[index]), prototypes[index].getMaxStackSize());
        ItemStack result = prototypes[index].copyWithCount(moved);
        if (!simulate) {
            counts[index] -= moved;
            if (counts[index] <= 0) {
                counts[index] = 0;
                prototypes[index] = ItemStack.EMPTY;
            }
        }
        return result;
    }

    /** Entries are saved whole, even those over the current limit. */
    public CompoundTag save(HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (int index = 0; index < ENTRIES; index++) {
            if (prototypes[index].isEmpty() || counts[index] <= 0) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Slot", index);
            entry.put("Item", prototypes[index].save(registries));
            entry.putLong("Count", counts[index]);
            entries.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Entries", entries);
        return tag;
    }

    /** Replaces every entry; entries whose item no longer parses are dropped. */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        Arrays.fill(prototypes, ItemStack.EMPTY);
        Arrays.fill(counts, 0L);
        for (Tag element : tag.getList("Entries", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            int index = entry.getInt("Slot");
            ItemStack item = ItemStack.parseOptional(registries, entry.getCompound("Item"));
            long count = entry.getLong("Count");
            if (index < 0 || index >= ENTRIES || item.isEmpty() || count <= 0) continue;
            prototypes[index] = item.copyWithCount(1);
            counts[index] = count;
        }
    }
}

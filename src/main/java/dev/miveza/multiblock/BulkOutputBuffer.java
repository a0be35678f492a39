package dev.miveza.multiblock;

import dev.miveza.config.MachineSettings;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * The chamber's output store: 128 entries, each one item prototype with a long count. An entry
 * takes up to the configured slot limit, read at each insert; entries already over a lowered
 * limit keep their count and take no more.
 */
public final class BulkOutputBuffer {
    private static final int ENTRIES = 128;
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
}

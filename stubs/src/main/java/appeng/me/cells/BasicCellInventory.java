// Stand-in for AE2's BasicCellInventory: a cell's contents, read from the cell stack's custom data
// and written back to it on every change, within the cell's bytes for its key type.
package appeng.me.cells;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.StorageCell;
import appeng.items.storage.BasicStorageCell;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Loads amounts per key from a list under one custom-data tag, merging duplicate entries and
 * skipping unreadable or non-positive ones. Unlike AE2, capacity has no per-type byte cost or type
 * limit: it is total bytes times the key type's amount per byte, for example 1024 × 8 = 8192 units
 * shared by all keys. Each modulated change rewrites the whole list, then runs saver.
 */
public final class BasicCellInventory implements StorageCell {
    private static final String TAG = "ae2:cell";

    private final BasicStorageCell cell;
    private final ItemStack stack;
    private final Runnable saver;
    private final Map<AEKey, Long> contents = new LinkedHashMap<>();

    public BasicCellInventory(BasicStorageCell cell, ItemStack stack, Runnable saver) {
        this.cell = cell;
        this.stack = stack;
        this.saver = saver;
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        for (Tag raw : data.getList(TAG, Tag.TAG_COMPOUND)) {
            GenericStack entry = GenericStack.readTag(RegistryAccess.BUILT_IN, (CompoundTag) raw);
            if (entry != null && entry.amount() > 0) {
                contents.merge(entry.what(), entry.amount(), Long::sum);
            }
        }
    }

    private long capacity() {
        return cell.getTotalBytes() * cell.getKeyType().getAmountPerByte();
    }

    private long stored() {
        return contents.values().stream().mapToLong(Long::longValue).sum();
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (what == null || amount <= 0 || what.getType() != cell.getKeyType()) {
            return 0;
        }
        long inserted = Math.min(amount, Math.max(0, capacity() - stored()));
        if (inserted > 0 && mode == Actionable.MODULATE) {
            contents.merge(what, inserted, Long::sum);
            changed();
        }
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long held = contents.getOrDefault(what, 0L);
        long extracted = Math.min(Math.max(0, amount), held);
        if (extracted > 0 && mode == Actionable.MODULATE) {
            if (extracted == held) {
                contents.remove(what);
            } else {
                contents.put(what, held - extracted);
            }
            changed();
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        contents.forEach(out::add);
    }

    private void changed() {
        persist();
        if (saver != null) {
            saver.run();
        }
    }

    @Override
    public void persist() {
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = new ListTag();
        contents.forEach((key, amount) -> list.add(GenericStack.writeTag(RegistryAccess.BUILT_IN, new GenericStack(key, amount))));
        data.put(TAG, list);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }
}

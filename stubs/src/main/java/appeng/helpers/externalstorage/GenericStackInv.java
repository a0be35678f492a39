// Stand-in for AE2's GenericStackInv: a fixed number of slots that each hold one generic stack of a
// supported key type, up to a capacity per type; it is also a storage over all its slots, and a
// listener hears every change.
package appeng.helpers.externalstorage;

import appeng.api.behaviors.GenericInternalInventory;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.util.ConfigMenuInventory;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class GenericStackInv implements MEStorage, GenericInternalInventory {
    /** What the slots mean: filters without amounts, filters with amounts, or stored stacks. */
    public enum Mode {
        CONFIG_TYPES,
        CONFIG_STACKS,
        STORAGE
    }

    protected final GenericStack[] stacks;
    private final Set<AEKeyType> supportedTypes;
    private final Runnable listener;
    private final Mode mode;
    private final Map<AEKeyType, Long> capacities = new IdentityHashMap<>();

    /** listener may be null. */
    public GenericStackInv(Set<AEKeyType> supportedTypes, Runnable listener, Mode mode, int size) {
        this.supportedTypes = Set.copyOf(supportedTypes);
        this.listener = listener;
        this.mode = mode;
        this.stacks = new GenericStack[size];
    }

    public Mode getMode() {
        return mode;
    }

    public int size() {
        return stacks.length;
    }

    public GenericStack getStack(int slot) {
        return stacks[slot];
    }

    public AEKey getKey(int slot) {
        GenericStack stack = getStack(slot);
        return stack == null ? null : stack.what();
    }

    public long getAmount(int slot) {
        GenericStack stack = getStack(slot);
        return stack == null ? 0L : stack.amount();
    }

    public void setStack(int slot, GenericStack stack) {
        stacks[slot] = stack == null || stack.amount() <= 0 && mode == Mode.STORAGE ? null : stack;
        onChange();
    }

    public boolean isSupportedType(AEKey key) {
        return key != null && supportedTypes.contains(key.getType());
    }

    public boolean isAllowedIn(int slot, AEKey what) {
        return isSupportedType(what);
    }

    public boolean canInsert() {
        return true;
    }

    public boolean canExtract() {
        return true;
    }

    /** The capacity set for the key's type; unlimited when none was set. */
    public long getMaxAmount(AEKey key) {
        return capacities.getOrDefault(key.getType(), Long.MAX_VALUE);
    }

    public void setCapacity(AEKeyType type, long capacity) {
        capacities.put(type, capacity);
    }

    /** Each supported type holds one stack's worth: 64 of its units. */
    public void useRegisteredCapacities() {
        for (AEKeyType type : supportedTypes) {
            capacities.put(type, 64L * type.getAmountPerUnit());
        }
    }

    public long insert(int slot, AEKey what, long amount, Actionable mode) {
        if (amount <= 0 || !canInsert() || !isAllowedIn(slot, what)) {
            return 0L;
        }
        GenericStack current = stacks[slot];
        if (current != null && !current.what().equals(what)) {
            return 0L;
        }
        long held = current == null ? 0L : current.amount();
        long inserted = Math.max(0L, Math.min(amount, getMaxAmount(what) - held));
        if (inserted > 0 && mode == Actionable.MODULATE) {
            setStack(slot, new GenericStack(what, held + inserted));
        }
        return inserted;
    }

    public long extract(int slot, AEKey what, long amount, Actionable mode) {
        GenericStack current = stacks[slot];
        if (amount <= 0 || !canExtract() || current == null || !current.what().equals(what)) {
            return 0L;
        }
        long extracted = Math.min(amount, current.amount());
        if (extracted > 0 && mode == Actionable.MODULATE) {
            setStack(slot, current.amount() == extracted ? null : new GenericStack(what, current.amount() - extracted));
        }
        return extracted;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long inserted = 0L;
        for (int slot = 0; slot < size() && inserted < amount; slot++) {
            inserted += insert(slot, what, amount - inserted, mode);
        }
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = 0L;
        for (int slot = 0; slot < size() && extracted < amount; slot++) {
            extracted += extract(slot, what, amount - extracted, mode);
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (int slot = 0; slot < size(); slot++) {
            GenericStack stack = getStack(slot);
            if (stack != null) {
                out.add(stack.what(), stack.amount());
            }
        }
    }

    /** The item-slot view that menu slots use. */
    public ConfigMenuInventory createMenuWrapper() {
        return new ConfigMenuInventory(this);
    }

    protected void onChange() {
        if (listener != null) {
            listener.run();
        }
    }

    /** Saves the slots as a list under name, an empty tag for an empty slot. */
    public void writeToChildTag(CompoundTag tag, String name, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) {
            list.add(GenericStack.writeTag(registries, stack));
        }
        tag.put(name, list);
    }

    /** Reads the slots saved under name; missing or unreadable entries leave the slot empty. */
    public void readFromChildTag(CompoundTag tag, String name, HolderLookup.Provider registries) {
        ListTag list = tag.getList(name, Tag.TAG_COMPOUND);
        for (int slot = 0; slot < stacks.length; slot++) {
            stacks[slot] = slot < list.size() ? GenericStack.readTag(registries, list.getCompound(slot)) : null;
        }
        onChange();
    }
}

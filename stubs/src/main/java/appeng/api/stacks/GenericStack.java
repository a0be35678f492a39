// Stand-in for AE2's GenericStack: a key with an amount, saved as the key's tag plus the amount.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public record GenericStack(AEKey what, long amount) {
    /** Null for an empty fluid stack. */
    public static GenericStack fromFluidStack(FluidStack stack) {
        return stack.isEmpty() ? null : new GenericStack(AEFluidKey.of(stack), stack.getAmount());
    }

    /**
     * The stack that an item stack wraps, or null for an ordinary item stack. Wrapping a generic
     * stack in an item is not called here, so no item stack wraps one.
     */
    public static GenericStack unwrapItemStack(ItemStack stack) {
        return null;
    }

    /** An empty tag for null. */
    public static CompoundTag writeTag(HolderLookup.Provider registries, GenericStack stack) {
        if (stack == null) {
            return new CompoundTag();
        }
        CompoundTag tag = stack.what().toTagGeneric(registries);
        tag.putLong("#c", stack.amount());
        return tag;
    }

    /** Null for an empty tag or one whose key cannot be read. */
    public static GenericStack readTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) {
            return null;
        }
        AEKey key = AEKey.fromTagGeneric(registries, tag);
        return key == null ? null : new GenericStack(key, tag.getLong("#c"));
    }
}

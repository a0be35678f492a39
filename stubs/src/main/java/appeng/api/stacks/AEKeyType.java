// Stand-in for AE2's AEKeyType: a kind of key (items, fluids), with its id, how many of its units
// one storage byte holds, and how its keys are read back from a tag.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKeyType {
    private final ResourceLocation id;
    private final int amountPerByte;
    private final int amountPerUnit;

    protected AEKeyType(ResourceLocation id, int amountPerByte, int amountPerUnit) {
        this.id = id;
        this.amountPerByte = amountPerByte;
        this.amountPerUnit = amountPerUnit;
    }

    public static AEKeyType items() {
        return AEItemKey.TYPE;
    }

    public static AEKeyType fluids() {
        return AEFluidKey.TYPE;
    }

    public ResourceLocation getId() {
        return id;
    }

    public int getAmountPerByte() {
        return amountPerByte;
    }

    /** The amount of one visible unit: one item, or a bucket of fluid. */
    public int getAmountPerUnit() {
        return amountPerUnit;
    }

    /** Reads the key that AEKey.toTagGeneric wrote, or null when the tag names nothing known. */
    public abstract AEKey loadKey(HolderLookup.Provider registries, CompoundTag tag);

    @Override
    public String toString() {
        return id.toString();
    }
}

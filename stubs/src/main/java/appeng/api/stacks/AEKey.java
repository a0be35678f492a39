// Stand-in for AE2's AEKey: what a grid storage counts (an item, a fluid, or any other kind of
// resource); keys are compared with equals, belong to a key type and save as a tag naming it.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    private static final String TYPE_TAG = "#t";

    public abstract AEKeyType getType();

    /** The key's own fields; toTagGeneric adds the type. */
    protected abstract void writeFields(CompoundTag tag, HolderLookup.Provider registries);

    public final CompoundTag toTagGeneric(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeFields(tag, registries);
        tag.putString(TYPE_TAG, getType().getId().toString());
        return tag;
    }

    /** Null when the tag names no known type or its key cannot be read. */
    public static AEKey fromTagGeneric(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(TYPE_TAG));
        AEKeyType type = id == null ? null : AEKeyTypes.get(id);
        return type == null ? null : type.loadKey(registries, tag);
    }

    public final long getAmountPerByte() {
        return getType().getAmountPerByte();
    }

    /** Whether variants of this key can be matched by a fuzzy mode (damaged items). */
    public boolean supportsFuzzyRangeSearch() {
        return false;
    }

    /** Keys without fuzzy variants match only themselves. */
    public boolean fuzzyEquals(AEKey other, FuzzyMode mode) {
        return equals(other);
    }

    public Component getDisplayName() {
        return Component.literal(toString());
    }
}

/*
 * Stores and reads, in an item stack's custom data, the block position, dimension and inventory
 * slot chosen as an output source. The record checks its own fields when built. `read` rebuilds it
 * from a nested compound under `TAG` and turns any malformed data into null. `write` and `clear`
 * add or remove only that nested entry and leave other custom data in place.
 */
package dev.miveza.output.tool;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record OutputSourceSelection(ResourceKey<Level> dimension, BlockPos pos, int sourceSlot) {
    public static final String TAG = "overload_sim:output_source";

    /**
     * Rejects a null dimension or position and any slot outside the player inventory range, so
     * every instance holds a usable source; the position is stored as an immutable copy.
     */
    public OutputSourceSelection {
        if (dimension == null
                || pos == null
                || !OutputToolRules.validSourceSlot(sourceSlot)) {
            throw new IllegalArgumentException("Invalid output source");
        }
        pos = pos.immutable();
    }

    /**
     * Works on a copy of the custom data and returns null if the entry is not a compound or any of
     * the three fields is missing or has the wrong type. The slot is range-checked here and the
     * dimension id is parsed with tryParse, so bad stored data yields null instead of an exception
     * from the constructor.
     */
    public static @Nullable OutputSourceSelection read(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(TAG, Tag.TAG_COMPOUND)) return null;
        CompoundTag source = tag.getCompound(TAG);
        if (!source.contains("dimension", Tag.TAG_STRING)
                || !source.contains("pos", Tag.TAG_LONG)
                || !source.contains("slot", Tag.TAG_INT)
                || !OutputToolRules.validSourceSlot(source.getInt("slot"))) {
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(source.getString("dimension"));
        if (id == null) return null;
        return new OutputSourceSelection(
                ResourceKey.create(Registries.DIMENSION, id),
                BlockPos.of(source.getLong("pos")),
                source.getInt("slot"));
    }

    public void write(ItemStack stack) {
        // Any earlier selection under `TAG` is replaced whole, and other keys in the custom data
        // are untouched.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag source = new CompoundTag();
            source.putString("dimension", dimension.location().toString());
            source.putLong("pos", pos.asLong());
            source.putInt("slot", sourceSlot);
            tag.put(TAG, source);
        });
    }

    /**
     * Returns true only when something under `TAG` was removed. If nothing else is left, the
     * custom data component is removed instead of keeping an empty one. Unlike `read`, this
     * matches an entry of any tag type.
     */
    public static boolean clear(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(TAG)) return false;
        tag.remove(TAG);
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return true;
    }
}

// Stand-in for AE2LT's OverloadedFrequencyCardItem: a card that carries a wireless frequency with
// the controller it was taken from, to bind machines to that frequency.
package com.moakiee.ae2lt.item;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class OverloadedFrequencyCardItem extends Item {
    private static final String TAG = "ae2lt:frequency_card";

    public OverloadedFrequencyCardItem(Properties properties) {
        super(properties);
    }

    /** Records the frequency, the controller's dimension and position, and the frequency's owner. */
    public static void bindFrequency(ItemStack card, int frequency, ResourceKey<Level> dimension, BlockPos controller,
            UUID owner) {
        CompoundTag entry = new CompoundTag();
        entry.putInt("FrequencyId", frequency);
        entry.putString("Dimension", dimension.location().toString());
        entry.putLong("Controller", controller.asLong());
        entry.putUUID("Owner", owner);
        CompoundTag custom = card.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        custom.put(TAG, entry);
        card.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
    }

    /** The frequency the card carries, or -1. */
    public static int getFrequency(ItemStack card) {
        CompoundTag entry = card.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompound(TAG);
        return entry.contains("FrequencyId") ? entry.getInt("FrequencyId") : -1;
    }
}

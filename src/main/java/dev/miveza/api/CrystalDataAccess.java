/*
 * Reads the crystal data component from item stacks, tests whether a stack is one of three crystal
 * items, and builds new bound or perfect crystal stacks that carry given data.
 */
package dev.miveza.api;

import dev.miveza.ModContent;

import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Convenience access for crystal data stored on simulation crystal items.
 */
public final class CrystalDataAccess {
    private CrystalDataAccess() {
    }

    public static Optional<CrystalData> read(ItemStack stack) {
        // Empty when the stack has no crystal data component. The cast only adjusts the generic
        // type.
        return Optional.ofNullable((CrystalData) stack.get((DataComponentType) ModContent.CRYSTAL_DATA.get()));
    }

    public static boolean isSimulationCrystal(ItemStack stack) {
        return stack.is((Item) ModContent.BLANK.get()) || stack.is((Item) ModContent.BOUND.get()) || stack.is((Item) ModContent.PERFECT.get());
    }

    public static ItemStack bound(CrystalData data) {
        ItemStack stack = new ItemStack((ItemLike) ModContent.BOUND.get());
        stack.set((DataComponentType) ModContent.CRYSTAL_DATA.get(), data);
        return stack;
    }

    public static ItemStack perfect(CrystalData data) {
        ItemStack stack = new ItemStack((ItemLike) ModContent.PERFECT.get());
        // Unlike bound, this stores the perfected form of the data, not the data passed in.
        stack.set((DataComponentType) ModContent.CRYSTAL_DATA.get(), data.perfected());
        return stack;
    }
}

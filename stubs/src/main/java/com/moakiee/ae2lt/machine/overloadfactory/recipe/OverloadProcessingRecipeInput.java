// Stand-in for AE2LT's OverloadProcessingRecipeInput: what a machine offers an overload-processing
// recipe, its input item stacks and its input fluid.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import com.moakiee.ae2lt.machine.overloadfactory.OverloadProcessingFactoryInventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.neoforged.neoforge.fluids.FluidStack;

public record OverloadProcessingRecipeInput(List<ItemStack> items, FluidStack fluid) implements RecipeInput {
    /** The stacks of the factory's input slots, with the fluid of its input tank. */
    public static OverloadProcessingRecipeInput fromInventory(OverloadProcessingFactoryInventory inventory, FluidStack fluid) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < OverloadProcessingFactoryInventory.INPUT_SLOTS; slot++) {
            items.add(inventory.getStackInSlot(slot));
        }
        return new OverloadProcessingRecipeInput(items, fluid);
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}

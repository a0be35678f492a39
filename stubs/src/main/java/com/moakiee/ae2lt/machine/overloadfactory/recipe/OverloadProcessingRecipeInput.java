// Stand-in for AE2LT's OverloadProcessingRecipeInput: what a machine offers an overload-processing
// recipe, its input item stacks and its input fluid.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.neoforged.neoforge.fluids.FluidStack;

public record OverloadProcessingRecipeInput(List<ItemStack> items, FluidStack fluid) implements RecipeInput {
    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}

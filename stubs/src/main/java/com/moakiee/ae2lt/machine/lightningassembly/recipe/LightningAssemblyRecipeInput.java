// Stand-in for AE2LT's LightningAssemblyRecipeInput: what the lightning assembly chamber offers a
// recipe, the stacks of its material slots.
package com.moakiee.ae2lt.machine.lightningassembly.recipe;

import com.moakiee.ae2lt.machine.lightningassembly.LightningAssemblyChamberInventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public record LightningAssemblyRecipeInput(List<ItemStack> items) implements RecipeInput {
    public static LightningAssemblyRecipeInput fromInventory(LightningAssemblyChamberInventory inventory) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            items.add(inventory.getStackInSlot(slot));
        }
        return new LightningAssemblyRecipeInput(items);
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

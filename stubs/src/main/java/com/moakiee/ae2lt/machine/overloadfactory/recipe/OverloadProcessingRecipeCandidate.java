// Stand-in for AE2LT's OverloadProcessingRecipeCandidate: a loaded overload-processing recipe that a
// machine can run now, with the way its inputs serve it.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import net.minecraft.world.item.crafting.RecipeHolder;

public record OverloadProcessingRecipeCandidate(
        RecipeHolder<OverloadProcessingRecipe> recipe, OverloadProcessingRecipeMatch match) {
}

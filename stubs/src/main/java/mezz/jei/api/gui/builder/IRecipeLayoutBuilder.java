// Stand-in for JEI's IRecipeLayoutBuilder: a category adds a recipe's slots through it.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    /** A slot whose 18x18 area starts at (x, y) on the recipe page. */
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);
}

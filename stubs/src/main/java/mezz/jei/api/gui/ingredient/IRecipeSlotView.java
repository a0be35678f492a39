// Stand-in for JEI's IRecipeSlotView: one laid-out slot, passed to its tooltip callbacks.
package mezz.jei.api.gui.ingredient;

import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotView {
    RecipeIngredientRole getRole();

    /** The slot's ingredients, in the order they were added. */
    List<Object> getAllIngredientsList();
}

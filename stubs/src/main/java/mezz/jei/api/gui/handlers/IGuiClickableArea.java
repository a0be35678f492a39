// Stand-in for JEI's IGuiClickableArea: an area of a container screen's image that opens those
// recipe categories when clicked.
package mezz.jei.api.gui.handlers;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

public record IGuiClickableArea(int x, int y, int width, int height, List<RecipeType<?>> recipeTypes) {
    public static IGuiClickableArea createBasic(int x, int y, int width, int height, RecipeType<?>... recipeTypes) {
        return new IGuiClickableArea(x, y, width, height, List.of(recipeTypes));
    }
}

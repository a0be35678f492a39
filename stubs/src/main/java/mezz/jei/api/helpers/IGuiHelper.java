// Stand-in for JEI's IGuiHelper: makes drawables for categories.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.IIngredientType;

public interface IGuiHelper {
    /** Draws that ingredient as an icon. */
    <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient);
}

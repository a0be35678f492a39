// Stand-in for JEI's IIngredientRenderer: draws one ingredient of a type in a slot's 16x16 area.
package mezz.jei.api.ingredients;

import net.minecraft.client.gui.GuiGraphics;

public interface IIngredientRenderer<T> {
    void render(GuiGraphics graphics, T ingredient, int x, int y);
}

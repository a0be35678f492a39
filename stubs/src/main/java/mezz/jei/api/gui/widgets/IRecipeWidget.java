// Stand-in for JEI's IRecipeWidget: drawn on a recipe page at its position, with a tooltip;
// positions are relative to that place.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.builder.ITooltipBuilder;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;

public interface IRecipeWidget {
    ScreenPosition getPosition();

    void drawWidget(GuiGraphics graphics, double mouseX, double mouseY);

    default void getTooltip(ITooltipBuilder tooltip, double mouseX, double mouseY) {
    }
}

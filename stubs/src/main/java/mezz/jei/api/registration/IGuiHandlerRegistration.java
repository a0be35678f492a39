// Stand-in for JEI's IGuiHandlerRegistration: a plugin adds areas of a screen that open recipe
// categories when clicked, fixed or given by a handler of the open screen.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiHandlerRegistration {
    <C extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends C> screen, int x, int y, int width,
            int height, RecipeType<?>... types);

    <C extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends C> screen, IGuiContainerHandler<C> handler);
}

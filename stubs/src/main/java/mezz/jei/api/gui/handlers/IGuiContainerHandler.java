// Stand-in for JEI's IGuiContainerHandler: what a plugin tells JEI about a kind of container screen;
// here the areas of the open screen that open recipe categories when clicked.
package mezz.jei.api.gui.handlers;

import java.util.Collection;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    Collection<IGuiClickableArea> getGuiClickableAreas(T containerScreen, double guiMouseX, double guiMouseY);
}

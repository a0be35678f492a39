// Stand-in for AE2's ICompositeWidget: a part of an AE2 screen that is not a single button, drawn
// with the panel's background, which may show a tooltip where the mouse is.
package appeng.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface ICompositeWidget {
    /** Draws behind the slots; leftPos and topPos are the panel's corner on the screen. */
    void drawBackgroundLayer(GuiGraphics graphics, int leftPos, int topPos);

    /** The tooltip at a place relative to the panel, empty for none. */
    List<Component> getTooltip(int x, int y);
}

// Stand-in for JEI's IDrawable: something JEI draws at a place, such as a category's icon.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    void draw(GuiGraphics graphics, int x, int y);
}

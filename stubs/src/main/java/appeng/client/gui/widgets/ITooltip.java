// Stand-in for AE2's ITooltip: a widget's tooltip lines and the area where it shows.
package appeng.client.gui.widgets;

import java.util.List;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

public interface ITooltip {
    List<Component> getTooltipMessage();

    Rect2i getTooltipArea();

    boolean isTooltipAreaVisible();
}

// Stand-in for AE2's WidgetContainer: the composite widgets of an AE2 screen by id, drawn with
// the panel's background and asked for their tooltips.
package appeng.client.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class WidgetContainer {
    private final Map<String, ICompositeWidget> widgets = new LinkedHashMap<>();

    public void add(String id, ICompositeWidget widget) {
        if (widgets.putIfAbsent(id, widget) != null) throw new IllegalStateException("Duplicate widget id " + id);
    }

    void drawBackgroundLayer(GuiGraphics graphics, int leftPos, int topPos) {
        for (ICompositeWidget widget : widgets.values()) widget.drawBackgroundLayer(graphics, leftPos, topPos);
    }

    List<Component> getTooltip(int x, int y) {
        for (ICompositeWidget widget : widgets.values()) {
            List<Component> lines = widget.getTooltip(x, y);
            if (!lines.isEmpty()) return lines;
        }
        return List.of();
    }
}

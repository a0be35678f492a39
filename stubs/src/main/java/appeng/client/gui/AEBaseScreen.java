// Stand-in for AE2's AEBaseScreen: the screen of an AE2 menu, laid out by its style: the panel's
// size, the style's texts (each can be hidden by id), the slots of each semantic placed on the
// style's grid (those the screen hides not shown), and a toolbar of buttons down the panel's left side.
// Subclasses draw the panel (drawBG) and the texts on it (drawFG, relative to the panel); the
// composite widgets (widgets) draw with the panel's background; widgets with a tooltip show it
// while hovered. switchToScreen shows another screen over the same menu.
package appeng.client.gui;

import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.ITooltip;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantic;
import appeng.menu.slot.AppEngSlot;

import guideme.PageAnchor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public abstract class AEBaseScreen<T extends AEBaseMenu> extends AbstractContainerScreen<T> {
    private static final int TEXT_COLOR = 0x404040;

    private final ScreenStyle style;
    private final List<Button> leftToolbar = new ArrayList<>();
    private final Set<String> hiddenTexts = new HashSet<>();
    private final Set<SlotSemantic> hiddenSlots = new HashSet<>();
    protected final WidgetContainer widgets = new WidgetContainer();

    protected AEBaseScreen(T menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title);
        this.style = style;
        this.imageWidth = style.width();
        this.imageHeight = style.height();
    }

    protected <B extends Button> B addToLeftToolbar(B button) {
        leftToolbar.add(button);
        return button;
    }

    @Override
    protected void init() {
        super.init();
        for (Slot slot : menu.slots) {
            SlotSemantic semantic = menu.getSlotSemantic(slot);
            // The menu is shared with the screens shown over it: each shows the slots it does not hide.
            if (semantic != null && slot instanceof AppEngSlot appEngSlot) appEngSlot.setActive(!hiddenSlots.contains(semantic));
            ScreenStyle.SlotGrid grid = semantic == null ? null : style.slots(semantic.id());
            if (grid == null) continue;
            int index = menu.getSlots(semantic).indexOf(slot);
            slot.x = grid.left() + index % grid.columns() * 18;
            slot.y = grid.top() + index / grid.columns() * 18;
        }
        int y = topPos + 4;
        for (Button button : leftToolbar) {
            button.setPosition(leftPos - button.getWidth() - 2, y);
            y += button.getHeight() + 2;
            addRenderableWidget(button);
        }
    }

    protected void setTextHidden(String id, boolean hidden) {
        if (!style.texts().containsKey(id)) throw new IllegalArgumentException("The screen style has no text " + id);
        if (hidden) hiddenTexts.add(id);
        else hiddenTexts.remove(id);
    }

    /** Hides or shows the slots of a semantic that can be hidden. */
    protected void setSlotsHidden(SlotSemantic semantic, boolean hidden) {
        if (hidden) hiddenSlots.add(semantic);
        else hiddenSlots.remove(semantic);
        for (Slot slot : menu.getSlots(semantic)) {
            if (slot instanceof AppEngSlot appEngSlot) appEngSlot.setActive(!hidden);
        }
    }

    /** The guide page for this screen; this host has no guide. */
    protected PageAnchor getHelpTopic() {
        return null;
    }

    /** Called at the start of every frame, before anything is drawn. */
    protected void updateBeforeRender() {
    }

    /** The style's background image; the styles here name none, so nothing is drawn. */
    public void drawBG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY, float partialTick) {
    }

    /** Shows another screen over this screen's menu, which stays open. */
    protected void switchToScreen(Screen screen) {
        minecraft.setScreen(screen);
    }

    public void drawFG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updateBeforeRender();
        super.render(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : children()) {
            if (widget instanceof ITooltip tooltip && tooltip.isTooltipAreaVisible() && widget.isMouseOver(mouseX, mouseY)) {
                graphics.renderTooltip(font, tooltip.getTooltipMessage(), Optional.empty(), mouseX, mouseY);
            }
        }
        List<Component> lines = widgets.getTooltip(mouseX - leftPos, mouseY - topPos);
        if (!lines.isEmpty()) graphics.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawBG(graphics, leftPos, topPos, mouseX, mouseY, partialTick);
        widgets.drawBackgroundLayer(graphics, leftPos, topPos);
    }

    /** The style's visible texts (the dialog title shows the screen's title), then drawFG. */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        style.texts().forEach((id, text) -> {
            if (hiddenTexts.contains(id)) return;
            Component content = text.text() != null ? text.text() : title;
            graphics.drawString(font, content, text.left(), text.top(), TEXT_COLOR, false);
        });
        drawFG(graphics, leftPos, topPos, mouseX, mouseY);
    }
}

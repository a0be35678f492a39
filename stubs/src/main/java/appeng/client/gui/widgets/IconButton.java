// Stand-in for AE2's IconButton: a 16 by 16 button that shows an icon (on a button background
// unless disabled); its tooltip is its message.
package appeng.client.gui.widgets;

import appeng.client.gui.Icon;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

/**
 * Fills a flat gray background instead of drawing AE2's button texture, and has no half-size mode.
 */
public abstract class IconButton extends Button implements ITooltip {
    private boolean disableBackground;

    protected IconButton(OnPress onPress) {
        super(0, 0, 16, 16, Component.empty(), onPress, DEFAULT_NARRATION);
    }

    protected abstract Icon getIcon();

    public void setDisableBackground(boolean disableBackground) {
        this.disableBackground = disableBackground;
    }

    public void setVisibility(boolean visible) {
        this.visible = visible;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!disableBackground) graphics.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xFF8B8B8B : 0xFF555555);
        getIcon().getBlitter().dest(getX(), getY()).blit(graphics);
    }

    @Override
    public List<Component> getTooltipMessage() {
        return List.of(getMessage());
    }

    @Override
    public Rect2i getTooltipArea() {
        return new Rect2i(getX(), getY(), width, height);
    }

    @Override
    public boolean isTooltipAreaVisible() {
        return visible;
    }
}

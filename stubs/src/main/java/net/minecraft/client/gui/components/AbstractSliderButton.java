// Stand-in for Minecraft's AbstractSliderButton: a widget holding a value from 0 to 1 that follows
// the pointer while clicked and dragged; the arrow keys move it one pixel step.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keeps the value from 0 to 1 and follows the pointer as Minecraft's slider does, but draws the
 * track and handle as plain fills, where Minecraft blits textured sprites.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE_WIDTH = 8;
    private static final int LEFT = 263;
    private static final int RIGHT = 262;

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValue(double next) {
        double old = value;
        value = Math.clamp(next, 0.0, 1.0);
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + HANDLE_WIDTH / 2.0)) / (width - HANDLE_WIDTH));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key != LEFT && key != RIGHT) return false;
        setValue(value + (key == LEFT ? -1.0 : 1.0) / (width - HANDLE_WIDTH));
        return true;
    }

    /** The track, the handle at the value, and the message. */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int handle = getX() + (int) (value * (width - HANDLE_WIDTH));
        graphics.fill(handle, getY(), handle + HANDLE_WIDTH, getY() + height, 0xFFC6C6C6);
        var font = net.minecraft.client.Minecraft.getInstance().font;
        String text = getMessage().getString();
        graphics.drawString(font, text, getX() + (width - font.width(text)) / 2, getY() + (height - 8) / 2, 0xFFFFFF, true);
    }
}

// Stand-in for AE2LT's TextureToggleButton: a 16 by 16 toolbar button of one type with an on/off
// state and a tooltip for each state. Pressing it flips the state and tells the listener the new
// one (1 on, 0 off).
package com.moakiee.ae2lt.client.widgets;

import appeng.client.gui.widgets.ITooltip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class TextureToggleButton extends Button implements ITooltip {
    public enum ButtonType {
        MODE, AUTO_EXPORT, SPEED, FREQUENCY_BIND
    }

    @FunctionalInterface
    public interface Listener {
        void onChange(int state);
    }

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2lt", "textures/gui/toggle_buttons.png");

    private final ButtonType type;
    private final Listener listener;
    private final Map<Integer, List<Component>> tooltips = new HashMap<>();
    private boolean state;

    public TextureToggleButton(ButtonType type, Listener listener) {
        super(0, 0, 16, 16, Component.empty(), button -> {}, DEFAULT_NARRATION);
        this.type = type;
        this.listener = listener;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public void setTooltipAt(int state, List<Component> lines) {
        tooltips.put(state, List.copyOf(lines));
    }

    @Override
    public void onPress() {
        if (!active) return;
        state = !state;
        listener.onChange(state ? 1 : 0);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blit(TEXTURE, getX(), getY(), type.ordinal() * 16, state ? 16 : 0, 16, 16);
    }

    @Override
    public List<Component> getTooltipMessage() {
        return tooltips.getOrDefault(state ? 1 : 0, tooltips.getOrDefault(0, List.of()));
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

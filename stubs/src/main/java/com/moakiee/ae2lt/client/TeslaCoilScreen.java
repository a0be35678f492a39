// Stand-in for AE2LT's Tesla coil screen: the screen of the Tesla coil's menu, its panel with the
// share of the batch's FE paid so far as a bar.
package com.moakiee.ae2lt.client;

import com.moakiee.ae2lt.menu.TeslaCoilMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class TeslaCoilScreen extends AbstractContainerScreen<TeslaCoilMenu> {
    public TeslaCoilScreen(TeslaCoilMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        graphics.fill(leftPos + 80, topPos + 35, leftPos + 80 + (int) (22 * menu.getProgress()), topPos + 50, 0xFF3F76E4);
    }
}

// Stand-in for AE2LT's LargeStackJeiItemRenderer: draws an item stack in a recipe slot with its
// count, however large.
package com.moakiee.ae2lt.integration.jei;

import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class LargeStackJeiItemRenderer implements IIngredientRenderer<ItemStack> {
    public static final LargeStackJeiItemRenderer INSTANCE = new LargeStackJeiItemRenderer();

    private LargeStackJeiItemRenderer() {
    }

    @Override
    public void render(GuiGraphics graphics, ItemStack stack, int x, int y) {
        graphics.renderItem(stack, x, y);
    }
}

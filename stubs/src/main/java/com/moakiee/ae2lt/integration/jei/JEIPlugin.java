// Stand-in for AE2LT's JEI plugin: found by JEI like any @JeiPlugin, it gives the Tesla coil
// screen a clickable area, made by clickableAreaHandler, over the bar of the batch's FE, that
// opens the Tesla coil category.
package com.moakiee.ae2lt.integration.jei;

import com.moakiee.ae2lt.client.TeslaCoilScreen;
import com.moakiee.ae2lt.integration.jei.category.TeslaCoilCategory;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public class JEIPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("ae2lt", "jei_plugin");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(TeslaCoilScreen.class, clickableAreaHandler(80, 35, 22, 15, TeslaCoilCategory.TYPE));
    }

    /** A handler whose one area, at that place on the screen's image, opens those categories. */
    private static <T extends AbstractContainerScreen<?>> IGuiContainerHandler<T> clickableAreaHandler(
            int x, int y, int width, int height, RecipeType<?>... recipeTypes) {
        return (screen, mouseX, mouseY) -> List.of(IGuiClickableArea.createBasic(x, y, width, height, recipeTypes));
    }
}

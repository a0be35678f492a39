/*
 * Changes the return value of both overloads of AE2LT's JEI clickable-area helper. When the
 * requested recipe types include the Tesla Coil category, the returned handler is replaced by one
 * whose area opens those types plus the simulation Tesla type. @Pseudo and require = 0 let the
 * mixin be skipped when the plugin class or either overload is absent.
 */
package dev.miveza.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.moakiee.ae2lt.integration.jei.category.TeslaCoilCategory;

import dev.miveza.integration.jei.SimulationJeiPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/// Adds the simulation Tesla recipe type to AE2LT's clickable areas that
/// already open Tesla Coil recipes.
@Pseudo
@Mixin(targets = "com.moakiee.ae2lt.integration.jei.JEIPlugin", remap = false)
public abstract class TeslaJeiClickAreaMixin {
    /**
     * Single-type overload; the type is wrapped in a one-element list for the shared helper.
     */
    @ModifyReturnValue(method = "clickableAreaHandler(IIIILmezz/jei/api/recipe/RecipeType;)Lmezz/jei/api/gui/handlers/IGuiContainerHandler;",
            at = @At("RETURN"), require = 0)
    private static IGuiContainerHandler<?> outputRecipes(
            IGuiContainerHandler<?> original, int x, int y, int width, int height,
            RecipeType<?> recipeType) {
        return withTesla(original, x, y, width, height, List.of(recipeType));
    }

    /**
     * Array overload; every passed type is kept, in its given order.
     */
    @ModifyReturnValue(method = "clickableAreaHandler(IIII[Lmezz/jei/api/recipe/RecipeType;)Lmezz/jei/api/gui/handlers/IGuiContainerHandler;",
            at = @At("RETURN"), require = 0)
    private static IGuiContainerHandler<?> outputRecipesNew(
            IGuiContainerHandler<?> original, int x, int y, int width, int height,
            RecipeType<?>[] recipeTypes) {
        return withTesla(original, x, y, width, height, List.of(recipeTypes));
    }

    @Unique
    private static IGuiContainerHandler<?> withTesla(IGuiContainerHandler<?> original,
            int x, int y, int width, int height, List<RecipeType<?>> types) {
        // Areas that do not open the Tesla Coil category keep AE2LT's handler unchanged.
        if (!types.contains(TeslaCoilCategory.TYPE)) return original;
        // The list from List.of cannot be added to, so the types are copied into an ArrayList and
        // the simulation type goes last.
        var modeTypes = new ArrayList<RecipeType<?>>(types);
        modeTypes.add(SimulationJeiPlugin.TESLA);
        // The replacement ignores the screen and mouse position and reports one basic area with
        // the captured bounds for every query.
        return new IGuiContainerHandler<AbstractContainerScreen<?>>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(
                    AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
                return List.of(IGuiClickableArea.createBasic(
                        x, y, width, height, modeTypes.toArray(RecipeType[]::new)));
            }
        };
    }
}

// Stand-in for Minecraft's RecipeType: the kind of machine a recipe is for.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /** The crafting table's recipes. */
    RecipeType<ShapedRecipe> CRAFTING = Registry.register(BuiltInRegistries.RECIPE_TYPE,
            ResourceLocation.withDefaultNamespace("crafting"), simple(ResourceLocation.withDefaultNamespace("crafting")));

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
    }
}

// Stand-in for AE2LT's ModRecipeTypes: the recipe types and serializers of overload processing and
// lightning assembly.
package com.moakiee.ae2lt.registry;

import com.moakiee.ae2lt.machine.lightningassembly.recipe.LightningAssemblyRecipe;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipeTypes {
    private static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "ae2lt");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "ae2lt");

    public static final DeferredHolder<RecipeType<?>, RecipeType<OverloadProcessingRecipe>> OVERLOAD_PROCESSING_TYPE =
            TYPES.register("overload_processing", () -> new RecipeType<>() {
                @Override
                public String toString() {
                    return "ae2lt:overload_processing";
                }
            });
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<OverloadProcessingRecipe>>
            OVERLOAD_PROCESSING_SERIALIZER = SERIALIZERS.register("overload_processing", OverloadProcessingRecipe.Serializer::new);

    public static final DeferredHolder<RecipeType<?>, RecipeType<LightningAssemblyRecipe>> LIGHTNING_ASSEMBLY_TYPE =
            TYPES.register("lightning_assembly", () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("ae2lt",
                    "lightning_assembly")));
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<LightningAssemblyRecipe>>
            LIGHTNING_ASSEMBLY_SERIALIZER = SERIALIZERS.register("lightning_assembly", LightningAssemblyRecipe.Serializer::new);

    private ModRecipeTypes() {}

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        SERIALIZERS.register(bus);
    }
}

// Stand-in for AE2LT's OverloadProcessingRecipe: a recipe of the overload processing factory,
// counted item inputs and an optional fluid in, item results and an optional fluid out, with the
// energy and lightning (count and tier) a craft costs. Among recipes that could run, a higher
// priority is preferred.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public record OverloadProcessingRecipe(
        int priority,
        List<OverloadProcessingIngredient> itemInputs,
        FluidStack fluidInput,
        List<ItemStack> itemResults,
        FluidStack fluidResult,
        long totalEnergy,
        int lightningCost,
        LightningKey.Tier lightningTier) implements Recipe<OverloadProcessingRecipeInput> {

    public OverloadProcessingRecipe {
        itemInputs = List.copyOf(itemInputs);
        itemResults = List.copyOf(itemResults);
    }

    /** True when the fluid offered covers the fluid input of parallel crafts (always, without a fluid input). */
    public boolean hasRequiredFluid(FluidStack available, int parallel) {
        if (fluidInput.isEmpty()) {
            return true;
        }
        return FluidStack.isSameFluidSameComponents(fluidInput, available)
                && available.getAmount() >= (long) fluidInput.getAmount() * parallel;
    }

    /** The offered stacks and fluid cover one craft. */
    @Override
    public boolean matches(OverloadProcessingRecipeInput input, Level level) {
        return planMatch(input, 1).isPresent();
    }

    /**
     * What each input slot gives to parallel crafts: the offered stacks cover every item input at
     * its count times parallel, no stack serving more than it holds, and the offered fluid covers
     * the fluid input. Inputs that fewer stacks can serve take their share first. Empty when they
     * do not.
     */
    public Optional<OverloadProcessingRecipeMatch> planMatch(OverloadProcessingRecipeInput input, int parallel) {
        if (!hasRequiredFluid(input.fluid(), parallel)) {
            return Optional.empty();
        }
        int[] consumption = OverloadProcessingIngredient.plan(itemInputs, input, parallel);
        return consumption == null ? Optional.empty() : Optional.of(new OverloadProcessingRecipeMatch(parallel, consumption));
    }

    @Override
    public ItemStack assemble(OverloadProcessingRecipeInput input, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    /** The first item result, or an empty stack when the recipe makes only fluid. */
    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return itemResults.isEmpty() ? ItemStack.EMPTY : itemResults.getFirst();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        for (OverloadProcessingIngredient input : itemInputs) {
            ingredients.add(input.ingredient());
        }
        return ingredients;
    }

    /** Incomplete when some item input matches no item (an empty tag, say). */
    @Override
    public boolean isIncomplete() {
        return itemInputs.stream().anyMatch(input -> input.ingredient().getItems().length == 0);
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.OVERLOAD_PROCESSING_TYPE.get();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.OVERLOAD_PROCESSING_SERIALIZER.get();
    }

    public static final class Serializer implements RecipeSerializer<OverloadProcessingRecipe> {
        private static final Codec<LightningKey.Tier> TIER = Codec.STRING.xmap(
                name -> LightningKey.Tier.valueOf(name.toUpperCase(Locale.ROOT)), tier -> tier.name().toLowerCase(Locale.ROOT));
        private static final MapCodec<OverloadProcessingRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.INT.optionalFieldOf("priority", 0).forGetter(OverloadProcessingRecipe::priority),
                OverloadProcessingIngredient.CODEC.listOf().fieldOf("inputs").forGetter(OverloadProcessingRecipe::itemInputs),
                FluidStack.OPTIONAL_CODEC.optionalFieldOf("fluid_input", FluidStack.EMPTY).forGetter(OverloadProcessingRecipe::fluidInput),
                ItemStack.CODEC.listOf().optionalFieldOf("results", List.of()).forGetter(OverloadProcessingRecipe::itemResults),
                FluidStack.OPTIONAL_CODEC.optionalFieldOf("fluid_result", FluidStack.EMPTY).forGetter(OverloadProcessingRecipe::fluidResult),
                Codec.LONG.optionalFieldOf("energy", 0L).forGetter(OverloadProcessingRecipe::totalEnergy),
                Codec.INT.optionalFieldOf("lightning", 0).forGetter(OverloadProcessingRecipe::lightningCost),
                TIER.optionalFieldOf("tier", LightningKey.Tier.HIGH_VOLTAGE).forGetter(OverloadProcessingRecipe::lightningTier))
                .apply(instance, OverloadProcessingRecipe::new));
        private static final StreamCodec<RegistryFriendlyByteBuf, List<OverloadProcessingIngredient>> INPUTS =
                OverloadProcessingIngredient.STREAM_CODEC.apply(ByteBufCodecs.list());
        private static final StreamCodec<RegistryFriendlyByteBuf, OverloadProcessingRecipe> STREAM_CODEC = StreamCodec.of(
                (buffer, recipe) -> {
                    buffer.writeVarInt(recipe.priority());
                    INPUTS.encode(buffer, recipe.itemInputs());
                    FluidStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.fluidInput());
                    ItemStack.LIST_STREAM_CODEC.encode(buffer, recipe.itemResults());
                    FluidStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.fluidResult());
                    buffer.writeVarLong(recipe.totalEnergy());
                    buffer.writeVarInt(recipe.lightningCost());
                    buffer.writeVarInt(recipe.lightningTier().ordinal());
                },
                buffer -> new OverloadProcessingRecipe(buffer.readVarInt(), INPUTS.decode(buffer),
                        FluidStack.OPTIONAL_STREAM_CODEC.decode(buffer), ItemStack.LIST_STREAM_CODEC.decode(buffer),
                        FluidStack.OPTIONAL_STREAM_CODEC.decode(buffer), buffer.readVarLong(), buffer.readVarInt(),
                        LightningKey.Tier.values()[buffer.readVarInt()]));

        @Override
        public MapCodec<OverloadProcessingRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, OverloadProcessingRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

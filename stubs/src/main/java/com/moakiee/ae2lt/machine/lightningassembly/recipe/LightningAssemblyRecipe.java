// Stand-in for AE2LT's LightningAssemblyRecipe: a recipe of the lightning assembly chamber, counted
// material inputs (one input may be served by several slots together) and one result, with the
// energy and lightning (count and tier) an assembly costs. Data form: {"inputs": [{"ingredient":
// ..., "count": n}], "result": stack, "energy": fe, "lightning": n, "tier": "high_voltage" or
// "extreme_high_voltage"}.
package com.moakiee.ae2lt.machine.lightningassembly.recipe;

import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingIngredient;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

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

public record LightningAssemblyRecipe(
        List<OverloadProcessingIngredient> inputs,
        ItemStack result,
        long totalEnergy,
        int lightningCost,
        LightningKey.Tier lightningTier) implements Recipe<LightningAssemblyRecipeInput> {

    public LightningAssemblyRecipe {
        inputs = List.copyOf(inputs);
    }

    @Override
    public boolean matches(LightningAssemblyRecipeInput input, Level level) {
        return planMatch(input).isPresent();
    }

    /**
     * What each slot gives to one assembly: the stacks cover every input at its count, no stack
     * serving more than it holds. Inputs that fewer stacks can serve take their share first.
     * Empty when they do not.
     */
    public Optional<LightningAssemblyRecipeMatch> planMatch(LightningAssemblyRecipeInput input) {
        return Optional.ofNullable(OverloadProcessingIngredient.plan(inputs, input, 1)).map(LightningAssemblyRecipeMatch::new);
    }

    @Override
    public ItemStack assemble(LightningAssemblyRecipeInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        for (OverloadProcessingIngredient input : inputs) {
            ingredients.add(input.ingredient());
        }
        return ingredients;
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.LIGHTNING_ASSEMBLY_TYPE.get();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.LIGHTNING_ASSEMBLY_SERIALIZER.get();
    }

    public static final class Serializer implements RecipeSerializer<LightningAssemblyRecipe> {
        private static final Codec<LightningKey.Tier> TIER = Codec.STRING.xmap(
                name -> LightningKey.Tier.valueOf(name.toUpperCase(Locale.ROOT)), tier -> tier.name().toLowerCase(Locale.ROOT));
        private static final MapCodec<LightningAssemblyRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                OverloadProcessingIngredient.CODEC.listOf().fieldOf("inputs").forGetter(LightningAssemblyRecipe::inputs),
                ItemStack.CODEC.fieldOf("result").forGetter(LightningAssemblyRecipe::result),
                Codec.LONG.optionalFieldOf("energy", 0L).forGetter(LightningAssemblyRecipe::totalEnergy),
                Codec.INT.optionalFieldOf("lightning", 0).forGetter(LightningAssemblyRecipe::lightningCost),
                TIER.optionalFieldOf("tier", LightningKey.Tier.HIGH_VOLTAGE).forGetter(LightningAssemblyRecipe::lightningTier))
                .apply(instance, LightningAssemblyRecipe::new));
        private static final StreamCodec<RegistryFriendlyByteBuf, List<OverloadProcessingIngredient>> INPUTS =
                OverloadProcessingIngredient.STREAM_CODEC.apply(ByteBufCodecs.list());
        private static final StreamCodec<RegistryFriendlyByteBuf, LightningAssemblyRecipe> STREAM_CODEC = StreamCodec.of(
                (buffer, recipe) -> {
                    INPUTS.encode(buffer, recipe.inputs());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.result());
                    buffer.writeVarLong(recipe.totalEnergy());
                    buffer.writeVarInt(recipe.lightningCost());
                    buffer.writeVarInt(recipe.lightningTier().ordinal());
                },
                buffer -> new LightningAssemblyRecipe(INPUTS.decode(buffer), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer),
                        buffer.readVarLong(), buffer.readVarInt(), LightningKey.Tier.values()[buffer.readVarInt()]));

        @Override
        public MapCodec<LightningAssemblyRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, LightningAssemblyRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

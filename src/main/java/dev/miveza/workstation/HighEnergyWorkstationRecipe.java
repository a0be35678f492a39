/*
 * Adapts an OverloadProcessingRecipe to a separate recipe type by wrapping it in a record.
 * Matching, assembly, result, ingredients and the incomplete flag all forward to the wrapped
 * recipe. Type and serializer report the workstation's own registrations, so these recipes are
 * looked up apart from the wrapped kind. The Serializer reuses the wrapped serializer's codecs,
 * mapping through the constructor and accessor, so data and network formats are identical to the
 * wrapped recipe's.
 */
package dev.miveza.workstation;

import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeInput;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public record HighEnergyWorkstationRecipe(OverloadProcessingRecipe delegate)
        implements Recipe<OverloadProcessingRecipeInput> {
    @Override
    public boolean matches(OverloadProcessingRecipeInput input, Level level) {
        return delegate.matches(input, level);
    }

    @Override
    public ItemStack assemble(OverloadProcessingRecipeInput input, HolderLookup.Provider registries) {
        return delegate.assemble(input, registries);
    }

    /**
     * No crafting-grid size applies, so any dimensions are accepted.
     */
    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return delegate.getResultItem(registries);
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return delegate.getIngredients();
    }

    @Override
    public boolean isIncomplete() {
        return delegate.isIncomplete();
    }

    @Override
    public RecipeType<?> getType() {
        return WorkstationContent.RECIPE_TYPE.get();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return WorkstationContent.RECIPE_SERIALIZER.get();
    }

    public static final class Serializer
            implements RecipeSerializer<HighEnergyWorkstationRecipe> {
        /**
         * One instance of the wrapped serializer backs both codecs below.
         */
        private final OverloadProcessingRecipe.Serializer original =
                new OverloadProcessingRecipe.Serializer();

        @Override
        public MapCodec<HighEnergyWorkstationRecipe> codec() {
            // xmap wraps on decode and unwraps on encode, so the encoded form is exactly the
            // wrapped recipe's.
            return original.codec().xmap(HighEnergyWorkstationRecipe::new, HighEnergyWorkstationRecipe::delegate);
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, HighEnergyWorkstationRecipe> streamCodec() {
            return original.streamCodec().map(HighEnergyWorkstationRecipe::new, HighEnergyWorkstationRecipe::delegate);
        }
    }
}

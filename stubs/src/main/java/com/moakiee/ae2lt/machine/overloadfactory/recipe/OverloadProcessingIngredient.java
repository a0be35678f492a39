// Stand-in for AE2LT's OverloadProcessingIngredient: one item input of an overload-processing
// recipe (and of a lightning assembly recipe), an ingredient with the count consumed per craft.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeInput;

public record OverloadProcessingIngredient(Ingredient ingredient, int count) {
    public static final Codec<OverloadProcessingIngredient> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(OverloadProcessingIngredient::ingredient),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(OverloadProcessingIngredient::count))
            .apply(instance, OverloadProcessingIngredient::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, OverloadProcessingIngredient> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, OverloadProcessingIngredient::ingredient,
            ByteBufCodecs.VAR_INT, OverloadProcessingIngredient::count,
            OverloadProcessingIngredient::new);

    /**
     * What each slot of the input gives to parallel crafts: the stacks cover every one of the
     * inputs at its count times parallel, no stack serving more than it holds. Inputs that fewer
     * stacks can serve take their share first. Null when they do not.
     */
    public static int[] plan(List<OverloadProcessingIngredient> inputs, RecipeInput input, int parallel) {
        int[] consumption = new int[input.size()];
        List<OverloadProcessingIngredient> order = new ArrayList<>(inputs);
        order.sort(Comparator.comparingInt(wanted -> wanted.servingStacks(input)));
        for (OverloadProcessingIngredient wanted : order) {
            long needed = (long) wanted.count() * parallel;
            for (int slot = 0; slot < consumption.length && needed > 0; slot++) {
                ItemStack stack = input.getItem(slot);
                int left = stack.getCount() - consumption[slot];
                if (left > 0 && wanted.ingredient().test(stack)) {
                    int taken = (int) Math.min(needed, left);
                    consumption[slot] += taken;
                    needed -= taken;
                }
            }
            if (needed > 0) {
                return null;
            }
        }
        return consumption;
    }

    private int servingStacks(RecipeInput input) {
        int stacks = 0;
        for (int slot = 0; slot < input.size(); slot++) {
            if (ingredient.test(input.getItem(slot))) {
                stacks++;
            }
        }
        return stacks;
    }
}

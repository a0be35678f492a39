// Stand-in for AE2LT's OverloadProcessingIngredient: one item input of an overload-processing
// recipe, an ingredient with the count consumed per craft.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Ingredient;

public record OverloadProcessingIngredient(Ingredient ingredient, int count) {
    public static final Codec<OverloadProcessingIngredient> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(OverloadProcessingIngredient::ingredient),
            Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(OverloadProcessingIngredient::count))
            .apply(instance, OverloadProcessingIngredient::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, OverloadProcessingIngredient> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, OverloadProcessingIngredient::ingredient,
            ByteBufCodecs.VAR_INT, OverloadProcessingIngredient::count,
            OverloadProcessingIngredient::new);
}

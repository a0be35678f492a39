// Stand-in for Minecraft's ShapedRecipe: a crafting recipe laid out as a pattern of rows, each
// symbol standing for an ingredient from its key and a space for an empty cell. It matches a grid
// of the pattern's size, as it is or mirrored, and makes a copy of its result.
package net.minecraft.world.item.crafting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements Recipe<CraftingInput> {
    private final List<String> pattern;
    private final Map<String, Ingredient> key;
    private final ItemStack result;

    /**
     * Takes any pattern and key as given; Minecraft rejects at load rows of differing length,
     * patterns over three by three and symbols missing from the key, and trims blank edge rows and
     * columns.
     */
    public ShapedRecipe(List<String> pattern, Map<String, Ingredient> key, ItemStack result) {
        this.pattern = List.copyOf(pattern);
        this.key = Map.copyOf(key);
        this.result = result;
    }

    private int width() {
        return pattern.isEmpty() ? 0 : pattern.getFirst().length();
    }

    private Ingredient at(int x, int y) {
        char symbol = pattern.get(y).charAt(x);
        // An undefined symbol reads as an empty cell here.
        return symbol == ' ' ? Ingredient.EMPTY : key.getOrDefault(String.valueOf(symbol), Ingredient.EMPTY);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Since CraftingInput here is not trimmed, the grid must be exactly the pattern's size, so
        // a two by two pattern never matches in a three by three grid; Minecraft also first
        // compares the count of filled cells.
        if (input.width() != width() || input.height() != pattern.size()) {
            return false;
        }
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                Ingredient wanted = at(mirrored ? input.width() - 1 - x : x, y);
                ItemStack stack = input.getItem(x, y);
                if (wanted.isEmpty() ? !stack.isEmpty() : !wanted.test(stack)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= width() && height >= pattern.size();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        for (int y = 0; y < pattern.size(); y++) {
            for (int x = 0; x < width(); x++) {
                ingredients.add(at(x, y));
            }
        }
        return ingredients;
    }

    @Override
    public RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    /** Data form: {"pattern": [rows], "key": {symbol: ingredient}, "result": stack}. */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        /**
         * Keys of any length are accepted; Minecraft requires one character other than a space.
         */
        private static final Codec<Map<String, Ingredient>> KEY = new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<String, Ingredient> value) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<String, Ingredient> entry : value.entrySet()) {
                    out.put(entry.getKey(), Ingredient.CODEC_NONEMPTY.encodeStart(ops, entry.getValue()).getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Map<String, Ingredient>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> {
                    Map<String, Ingredient> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> field : fields.entrySet()) {
                        DataResult<Ingredient> ingredient = Ingredient.CODEC_NONEMPTY.parse(ops, field.getValue());
                        if (ingredient.isError()) return DataResult.error(() -> ingredient.errorMessage().orElseThrow());
                        out.put(field.getKey(), ingredient.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
        private static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.STRING.listOf().fieldOf("pattern").forGetter(recipe -> recipe.pattern),
                KEY.fieldOf("key").forGetter(recipe -> recipe.key),
                ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result))
                .apply(instance, ShapedRecipe::new));
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of(
                (buffer, recipe) -> {
                    buffer.writeVarInt(recipe.pattern.size());
                    recipe.pattern.forEach(buffer::writeUtf);
                    buffer.writeVarInt(recipe.key.size());
                    recipe.key.forEach((symbol, ingredient) -> {
                        buffer.writeUtf(symbol);
                        Ingredient.CONTENTS_STREAM_CODEC.encode(buffer, ingredient);
                    });
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, recipe.result);
                },
                buffer -> {
                    String[] rows = new String[buffer.readVarInt()];
                    for (int row = 0; row < rows.length; row++) rows[row] = buffer.readUtf();
                    Map<String, Ingredient> key = new LinkedHashMap<>();
                    for (int entry = buffer.readVarInt(); entry > 0; entry--) {
                        key.put(buffer.readUtf(), Ingredient.CONTENTS_STREAM_CODEC.decode(buffer));
                    }
                    return new ShapedRecipe(List.of(rows), key, ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
                });

        @Override
        public MapCodec<ShapedRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

// Stand-in for Minecraft's Ingredient: the items a recipe slot accepts, listed or by tag.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    /** Data form: {"item": id} or {"tag": id}, or a list of items. */
    public static final Codec<Ingredient> CODEC_NONEMPTY = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient value) {
            if (value.tag != null) return DataResult.success(ops.createMap(Map.of("tag", ops.createString(value.tag.location().toString()))));
            List<T> items = value.items.stream().map(item -> ops.createMap(Map.of("item", ops.createString(BuiltInRegistries.ITEM.getKey(item).toString())))).toList();
            return DataResult.success(items.size() == 1 ? items.getFirst() : ops.createList(items));
        }

        @Override
        public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            DataResult<List<T>> list = ops.getList(input);
            List<T> entries = list.isSuccess() ? list.getOrThrow() : List.of(input);
            List<Item> items = new ArrayList<>();
            for (T entry : entries) {
                Map<String, T> fields = ops.getMap(entry).result().orElse(Map.of());
                // A tag is read only as a lone entry; in a list of several it fails as an unknown
                // item, while Minecraft accepts tags inside lists.
                if (fields.containsKey("tag") && entries.size() == 1) {
                    return ops.getStringValue(fields.get("tag")).map(id -> of(TagKey.create(Registries.ITEM, ResourceLocation.parse(id))));
                }
                ResourceLocation id = fields.containsKey("item") ? ops.getStringValue(fields.get("item")).result().map(ResourceLocation::tryParse).orElse(null) : null;
                Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
                if (item.isEmpty()) return DataResult.error(() -> "Unknown item in ingredient: " + id);
                items.add(item.get());
            }
            return items.isEmpty() ? DataResult.error(() -> "Item array cannot be empty, at least one item must be defined") : DataResult.success(new Ingredient(List.copyOf(items), null));
        }
    };
    /** Network form: the items it accepts. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buffer, ingredient) -> {
                ItemStack[] stacks = ingredient.getItems();
                buffer.writeVarInt(stacks.length);
                for (ItemStack stack : stacks) buffer.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
            },
            buffer -> {
                List<Item> items = new ArrayList<>();
                for (int i = buffer.readVarInt(); i > 0; i--) items.add(BuiltInRegistries.ITEM.get(buffer.readResourceLocation()));
                return new Ingredient(List.copyOf(items), null);
            });
    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    public ItemStack[] getItems() {
        if (tag == null) return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
        return BuiltInRegistries.ITEM.getTag(tag).stream().flatMap(set -> set.stream()).map(Holder::value)
                .map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        // An empty stack fails every ingredient here, EMPTY included; Minecraft's empty ingredient
        // accepts an empty stack.
        if (stack == null || stack.isEmpty()) return false;
        return tag != null ? stack.is(tag) : items.contains(stack.getItem());
    }

    public boolean isEmpty() {
        return tag == null && items.isEmpty();
    }
}

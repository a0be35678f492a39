// Stand-in for Minecraft's ItemStack: a count of an item with its components. Components that
// differ from the item's defaults are saved through their codecs.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack value) {
            return encode(ops, value);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input);
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStack::write, ItemStack::read);
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> LIST_STREAM_CODEC = OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list());

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) {
            DataComponentMap defaults = this.item.components();
            for (DataComponentType<?> type : defaults.keySet()) components.put(type, defaults.get(type));
        }
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    /** NeoForge's IItemStackExtension: the item's step before the block's use. */
    public InteractionResult onItemUseFirst(UseOnContext context) {
        return getItem().onItemUseFirst(this, context);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    /** The stack's components, as a map of their own. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        components.forEach((type, value) -> builder.set((DataComponentType) type, value));
        return builder.build();
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    /**
     * Minecraft also counts a stack with the unbreakable component as not damageable, which this
     * stub does not check.
     */
    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    /** NeoForge's stack extension: the enchantment's level as the stack's item gives it. */
    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getItem().getEnchantmentLevel(this, enchantment);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId();
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /**
     * Only components that were added or changed enter the patch, so a default component that was
     * removed from the stack is not saved and comes back on load, unlike Minecraft's patch, which
     * also records removals.
     */
    private Map<DataComponentType<?>, Object> patch() {
        Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
        DataComponentMap defaults = item.components();
        components.forEach((type, value) -> {
            if (!Objects.equals(defaults.get(type), value)) patch.put(type, value);
        });
        return patch;
    }

    /** Saves a non-empty stack: its item id, count and changed components. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    /** Saves any stack; an empty one is an empty tag, which parseOptional reads back as empty. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        return CODEC.parse(NbtOps.INSTANCE, tag).result();
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    private static <T> DataResult<T> encode(DynamicOps<T> ops, ItemStack stack) {
        if (stack.isEmpty()) return DataResult.error(() -> "Cannot encode empty ItemStack");
        Map<String, T> fields = new LinkedHashMap<>();
        fields.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
        fields.put("count", ops.createNumeric(stack.count));
        Map<String, T> saved = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Object> entry : stack.patch().entrySet()) {
            if (entry.getKey().isTransient()) continue;
            DataResult<T> value = encodeComponent(ops, entry.getKey(), entry.getValue());
            if (value.isError()) return value;
            saved.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()).toString(), value.getOrThrow());
        }
        if (!saved.isEmpty()) fields.put("components", ops.createMap(saved));
        return DataResult.success(ops.createMap(fields));
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeComponent(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    private static <T> DataResult<ItemStack> decode(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(fields -> {
            ResourceLocation id = fields.containsKey("id") ? ops.getStringValue(fields.get("id")).result().map(ResourceLocation::tryParse).orElse(null) : null;
            Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
            if (item.isEmpty() || item.get() == Items.AIR) return DataResult.error(() -> "Unknown item: " + id);
            // Any count is accepted here, including zero or negative, whereas Minecraft's codec
            // only takes counts from 1 to 99.
            int count = fields.containsKey("count") ? ops.getNumberValue(fields.get("count")).result().map(Number::intValue).orElse(1) : 1;
            ItemStack stack = new ItemStack(item.get(), count);
            Map<String, T> saved = fields.containsKey("components") ? ops.getMap(fields.get("components")).result().orElse(Map.of()) : Map.of();
            for (Map.Entry<String, T> entry : saved.entrySet()) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(entry.getKey()));
                if (type == null || type.isTransient()) return DataResult.error(() -> "Unknown component: " + entry.getKey());
                DataResult<?> value = type.codec().parse(ops, entry.getValue());
                if (value.isError()) return DataResult.error(() -> value.errorMessage().orElseThrow());
                stack.components.put(type, value.getOrThrow());
            }
            return DataResult.success(stack);
        });
    }

    /**
     * The item and component types are written as resource locations and only added or changed
     * components go out, unlike Minecraft, which writes registry ids and also sends the removed
     * components.
     */
    private static void write(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        if (stack.isEmpty()) {
            buffer.writeVarInt(0);
            return;
        }
        buffer.writeVarInt(stack.count);
        buffer.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.item));
        Map<DataComponentType<?>, Object> synced = new LinkedHashMap<>();
        stack.patch().forEach((type, value) -> {
            if (type.streamCodec() != null) synced.put(type, value);
        });
        buffer.writeVarInt(synced.size());
        synced.forEach((type, value) -> {
            buffer.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            writeComponent(buffer, type, value);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeComponent(RegistryFriendlyByteBuf buffer, DataComponentType<T> type, Object value) {
        ((StreamCodec<RegistryFriendlyByteBuf, T>) type.streamCodec()).encode(buffer, (T) value);
    }

    private static ItemStack read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(buffer.readResourceLocation()), count);
        for (int i = buffer.readVarInt(); i > 0; i--) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(buffer.readResourceLocation());
            stack.components.put(type, type.streamCodec().decode(buffer));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}

// Stand-in for Minecraft's NbtOps: codecs reading and writing saved-data tags.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() {
        // Minecraft's NbtOps gives the end tag as its empty value; this stub gives a new empty
        // compound.
        return new CompoundTag();
    }

    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Long l) return LongTag.valueOf(l);
        // Floats become DoubleTag and shorts become IntTag here; Minecraft's NbtOps makes a
        // FloatTag or a ShortTag for them.
        if (value instanceof Double || value instanceof Float) return DoubleTag.valueOf(value.doubleValue());
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        return IntTag.valueOf(value.intValue());
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(number -> number.intValue() != 0);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag list ? DataResult.success(List.copyOf(list)) : DataResult.error(() -> "Not a list: " + input);
    }

    /** Tags go into tags as they are (int arrays included); an int array goes elsewhere as a list. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == this) return (U) input.copy();
        if (input instanceof IntArrayTag array) {
            return out.createList(Arrays.stream(array.value()).mapToObj(value -> out.createNumeric(value)).toList());
        }
        return DynamicOps.super.convertTo(out, input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : compound.getAllKeys()) map.put(key, compound.get(key));
        return DataResult.success(map);
    }
}

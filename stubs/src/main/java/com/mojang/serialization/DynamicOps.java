// Stand-in for DataFixerUpper's DynamicOps: how a codec reads and writes one data format
// (saved-data tags, JSON).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);

    /** Rewrites a value of this format in another format. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // Here one shared default converts every format, trying map, list, string, boolean and
        // then number, and gives out.empty() otherwise; in DataFixerUpper each format implements
        // convertTo itself.
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new java.util.LinkedHashMap<>();
            map.getOrThrow().forEach((key, value) -> converted.put(key, convertTo(out, value)));
            return out.createMap(converted);
        }
        DataResult<List<T>> list = getList(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().stream().map(value -> convertTo(out, value)).toList());
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess() && getNumberValue(input).isError()) return out.createBoolean(bool.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        return number.isSuccess() ? out.createNumeric(number.getOrThrow()) : out.empty();
    }
}

// Stand-in for NeoForge's ModConfigSpec: a tree of typed, ranged values built section by section.
// The loader loads every registered spec with its defaults (no TOML file is written). A value
// caches what it read; set() leaves the cache of a world- or game-restart value alone until the
// cache is cleared or reset, as a running world keeps its settings.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, Object> stored = new HashMap<>();
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : values) value.spec = this;
    }

    /** Each value of the spec by its dotted path, as the config file's entries are named. */
    public Map<String, Object> getValues() {
        Map<String, Object> byPath = new LinkedHashMap<>();
        for (ConfigValue<?> value : values) byPath.put(String.join(".", value.path), value);
        return Collections.unmodifiableMap(byPath);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The loader's call: every value takes its default. */
    public void load() {
        stored.clear();
        for (ConfigValue<?> value : values) stored.put(value.path, value.defaultSupplier.get());
        loaded = true;
        resetCaches(RestartType.GAME);
    }

    /** Clears the cache of every value whose restart type is at or below the given one. */
    public void resetCaches(RestartType restartType) {
        for (ConfigValue<?> value : values) {
            if (value.restartType.ordinal() <= restartType.ordinal()) value.clearCache();
        }
    }

    public enum RestartType {
        NONE,
        WORLD,
        GAME
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private RestartType restartType = RestartType.NONE;

        // Comments and translation keys label the TOML file and the config screen; the stand-in
        // writes neither, so they are accepted and dropped.
        public Builder comment(String... comment) {
            return this;
        }

        public Builder translation(String translationKey) {
            return this;
        }

        public Builder worldRestart() {
            restartType = RestartType.WORLD;
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root of the config");
            currentPath.removeLast();
            return this;
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), checked(defaultValue, min, max), restartType));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(path(path), checked(defaultValue, min, max), restartType));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), checked(defaultValue, min, max), restartType));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue, restartType));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push: " + currentPath);
            return new ModConfigSpec(values);
        }

        private List<String> path(String name) {
            var path = new ArrayList<>(currentPath);
            path.add(name);
            return List.copyOf(path);
        }

        private <V extends Comparable<V>> V checked(V value, V min, V max) {
            if (min.compareTo(max) > 0 || value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("Default " + value + " lies outside [" + min + ", " + max + "]");
            }
            return value;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            // A restart flag belongs to the one value defined after it.
            restartType = RestartType.NONE;
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final RestartType restartType;
        private ModConfigSpec spec;
        private T cachedValue;

        ConfigValue(List<String> path, T defaultValue, RestartType restartType) {
            this.path = path;
            this.defaultSupplier = () -> defaultValue;
            this.restartType = restartType;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded");
            if (cachedValue == null) cachedValue = (T) spec.stored.get(path);
            return cachedValue;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot set config value before config is loaded");
            spec.stored.put(path, value);
            if (restartType == RestartType.NONE) cachedValue = null;
        }

        public void clearCache() {
            cachedValue = null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Integer defaultValue, RestartType restartType) {
            super(path, defaultValue, restartType);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, Long defaultValue, RestartType restartType) {
            super(path, defaultValue, restartType);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Double defaultValue, RestartType restartType) {
            super(path, defaultValue, restartType);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Boolean defaultValue, RestartType restartType) {
            super(path, defaultValue, restartType);
        }
    }
}

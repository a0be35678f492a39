// Stand-in for NeoForge's ModelData: values a model reads when it gives its quads, by property.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Built data matches properties by identity, because each Builder copies its values into an
 * IdentityHashMap. build copies them again, so later with calls leave data already built
 * unchanged.
 */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    /** A builder that starts with these values. */
    public Builder derive() {
        return new Builder(values);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new IdentityHashMap<>();

        private Builder(Map<ModelProperty<?>, Object> values) {
            this.values.putAll(values);
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(new IdentityHashMap<>(values));
        }
    }
}

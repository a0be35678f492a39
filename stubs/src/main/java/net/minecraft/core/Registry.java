// Stand-in for Minecraft's Registry: values by id in registration order, each with a holder that
// carries its tags. A registry with a default id answers unknown ids with that value.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /**
     * Minecraft freezes its built-in registries after startup and then throws on registration;
     * this registry never freezes, so late registration is accepted.
     */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byLocation.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key.location());
        if (registry.byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + registry.key.location() + ": " + id);
        @SuppressWarnings("unchecked")
        Holder.Reference<V> holder = new Holder.Reference<>((ResourceKey<V>) (ResourceKey<?>) ResourceKey.create(registry.key, id), value);
        registry.byLocation.put(id, holder);
        registry.byValue.put(value, holder);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = byLocation.get(id);
        if (holder == null && defaultId != null) holder = byLocation.get(defaultId);
        return holder == null ? null : holder.value();
    }

    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> holder = byLocation.get(id);
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultId;
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        Holder.Reference<T> holder = byLocation.get(key.location());
        if (holder == null) throw new IllegalStateException("Missing key in " + this.key.location() + ": " + key.location());
        return holder;
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    public Set<ResourceLocation> keySet() {
        return byLocation.keySet();
    }

    public Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        List<Holder<T>> contents = tags.get(tag);
        return contents == null ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, contents));
    }

    /** Replaces every tag binding with the given ones, as loading data does. */
    public void bindTags(Map<TagKey<T>, List<ResourceLocation>> bound) {
        tags.clear();
        byLocation.values().forEach(holder -> holder.tags.clear());
        bound.forEach((tag, ids) -> {
            List<Holder<T>> contents = new ArrayList<>();
            for (ResourceLocation id : ids) {
                Holder.Reference<T> holder = byLocation.get(id);
                if (holder == null) continue;
                holder.tags.add(tag);
                contents.add(holder);
            }
            tags.put(tag, contents);
        });
    }

    @Override
    public Iterator<T> iterator() {
        return byLocation.values().stream().map(Holder.Reference::value).iterator();
    }
}

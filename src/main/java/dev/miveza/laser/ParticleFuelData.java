/*
 * Loads item-to-particle-fuel conversion rules from JSON data files on each resource reload and
 * serves lookups against them through static methods. apply parses every file in key order and
 * collects per-file failures as diagnostics. It then publishes recipes, tag references and
 * messages together as one immutable Snapshot through a volatile field, with a generation counter.
 * Readers copy that field once, so each lookup sees a single reload's data. Tag-based recipes only
 * count while their item tag currently has entries, and misses fall through to LaserExtensions.
 */
package dev.miveza.laser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.miveza.api.LaserExtensions;
import dev.miveza.core.ParticleClock;
import dev.miveza.core.ParticleFuelRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParticleFuelData extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParticleFuelData.class);
    /**
     * Holds one reload's results; tags maps a recipe id to the item tag its ingredient uses and
     * has no entry for item-based recipes.
     */
    private record Snapshot(Map<ResourceLocation, Recipe> recipes,
            Map<ResourceLocation, ResourceLocation> tags, List<String> diagnostics,
            long generation) {}
    /**
     * Starts empty at generation 0, so until the first reload every lookup falls through to
     * LaserExtensions.
     */
    private static volatile Snapshot snapshot = new Snapshot(
            Map.of(), Map.of(), List.of(), 0L);

    /**
     * A parsed rule whose fuel values are checked by ParticleClock.Fuel on construction, so an
     * invalid rule throws instead of existing.
     */
    public record Recipe(ResourceLocation id, Ingredient ingredient,
            int consumableDurationTicks, int particleIntervalTicks,
            long energyPerParticle, long inputEnergyPerBatch) {
        /**
         * Shorthand for rules without a per-batch input energy, which is set to 0.
         */
        public Recipe(ResourceLocation id, Ingredient ingredient,
                int duration, int interval, long energy) {
            this(id, ingredient, duration, interval, energy, 0L);
        }

        public Recipe {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(ingredient, "ingredient");
            // Constructed only to validate the fuel values.
            new ParticleClock.Fuel(consumableDurationTicks,
                    particleIntervalTicks, energyPerParticle, inputEnergyPerBatch);
        }

        /**
         * Builds a new Fuel from the stored values on every call.
         */
        public ParticleClock.Fuel fuel() {
            return new ParticleClock.Fuel(consumableDurationTicks,
                    particleIntervalTicks, energyPerParticle, inputEnergyPerBatch);
        }
    }

    public ParticleFuelData() {
        super(new Gson(), "particle_conversion");
    }

    /**
     * Increases by one on every reload, so a caller holding an earlier value can tell that the
     * rule set was replaced.
     */
    public static long generation() {
        return snapshot.generation();
    }

    /**
     * Returns the first matching recipe in snapshot order, which is the sorted file-key order from
     * apply; if two rules accept the same stack, the one with the smaller id wins. Empty stacks
     * never match.
     */
    public static Optional<Recipe> match(ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        // Read the volatile field once so the recipe and tag maps come from the same reload.
        Snapshot current = snapshot;
        for (var entry : current.recipes().entrySet()) {
            if (tagAvailable(current, entry.getKey())
                    && entry.getValue().ingredient().test(stack)) {
                return Optional.of(entry.getValue());
            }
        }
        // Only consulted when no loaded rule matches.
        return LaserExtensions.matchFuel(stack);
    }

    public static Optional<Recipe> resolve(ResourceLocation id) {
        Snapshot current = snapshot;
        Recipe recipe = current.recipes().get(id);
        // An id whose tag is currently empty is treated like a missing id and passed on to
        // LaserExtensions.
        if (recipe != null && tagAvailable(current, id)) {
            return Optional.of(recipe);
        }
        return LaserExtensions.resolveFuel(id);
    }

    /**
     * Tag availability is checked at call time rather than stored at load, so the unavailable-tag
     * messages reflect the item registry's tags when this runs.
     */
    public static List<String> diagnostics() {
        Snapshot current = snapshot;
        ArrayList<String> messages = new ArrayList<>(current.diagnostics());
        current.tags().forEach((id, tag) -> {
            if (!tagAvailable(current, id)) {
                messages.add(id + ": unavailable optional item tag " + tag);
            }
        });
        return List.copyOf(messages);
    }

    /**
     * Recipes without a tag entry count as available; a tag that is unbound or bound to zero items
     * does not.
     */
    private static boolean tagAvailable(Snapshot current, ResourceLocation recipe) {
        ResourceLocation tag = current.tags().get(recipe);
        if (tag == null) {
            return true;
        }
        return BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, tag))
                .filter(values -> values.size() > 0).isPresent();
    }

    /**
     * Builds the new maps locally and assigns the snapshot only at the end, so readers never see a
     * half-built rule set; a file that throws any RuntimeException is logged, recorded as "id:
     * message" and skipped while the rest still load.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
            ResourceManager manager, ProfilerFiller profiler) {
        LinkedHashMap<ResourceLocation, Recipe> recipes = new LinkedHashMap<>();
        LinkedHashMap<ResourceLocation, ResourceLocation> tags = new LinkedHashMap<>();
        ArrayList<String> messages = new ArrayList<>();
        // Sorting by key fixes the iteration order of the LinkedHashMaps, which decides precedence
        // in match.
        files.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    try {
                        // A non-object file or a non-object ingredient throws here and lands in
                        // the catch as a skipped file.
                        JsonObject json = entry.getValue().getAsJsonObject();
                        ParticleClock.Fuel fuel = readFuel(json);
                        JsonObject source = json.getAsJsonObject("ingredient");
                        // The equality holds both when both keys are present and when neither is,
                        // so both cases are rejected.
                        if (source == null
                                || source.has("item") == source.has("tag")) {
                            throw new IllegalArgumentException(
                                    "ingredient needs exactly one item or tag");
                        }
                        Ingredient ingredient;
                        if (source.has("item")) {
                            ResourceLocation itemId = ResourceLocation.parse(
                                    source.get("item").getAsString());
                            // An item id that is not registered skips the rule with a diagnostic
                            // instead of failing the whole reload.
                            Item item = BuiltInRegistries.ITEM.getOptional(itemId)
                                    .orElseThrow(() -> new IllegalArgumentException(
                                            "unavailable optional item " + itemId));
                            if (item == Items.AIR) {
                                throw new IllegalArgumentException(
                                        "air is not conversion fuel");
                            }
                            ingredient = Ingredient.of(item);
                        } else {
                            // Tags are not checked here; the tag id is recorded so match, resolve
                            // and diagnostics can test it against the live registry later.
                            ResourceLocation tagId = ResourceLocation.parse(
                                    source.get("tag").getAsString());
                            ingredient = Ingredient.of(
                                    TagKey.create(Registries.ITEM, tagId));
                            tags.put(entry.getKey(), tagId);
                        }
                        recipes.put(entry.getKey(), new Recipe(
                                entry.getKey(), ingredient,
                                fuel.consumableDurationTicks(),
                                fuel.particleIntervalTicks(),
                                fuel.energyPerParticle(),
                                fuel.inputEnergyPerBatch()));
                    } catch (RuntimeException failure) {
                        String message = entry.getKey() + ": " + failure.getMessage();
                        messages.add(message);
                        LOGGER.warn("Skipped particle conversion rule {}", message);
                    }
                });
        // One volatile write publishes the maps, messages and incremented generation together; the
        // read-only wrappers stop callers from changing the shared maps.
        snapshot = new Snapshot(
                Collections.unmodifiableMap(recipes),
                Collections.unmodifiableMap(tags), List.copyOf(messages),
                snapshot.generation() + 1L);
    }

    /**
     * Delegates to ParticleFuelRules; apply calls it before the Recipe constructor validates the
     * same values again.
     */
    public static ParticleClock.Fuel readFuel(JsonObject json) {
        return ParticleFuelRules.readFuel(json);
    }
}

package dev.miveza.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.miveza.api.ResolvedMineral;
import dev.miveza.api.SimulationProfileView;
import dev.miveza.multiblock.PrimordialOreResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The simulation profiles: what each crystal profile is and produces. Profiles are read from the
 * simulation_profile data folder; a mineral profile id (see MineralSimulationData.autoId) that no
 * file names is the mineral's own profile.
 */
public final class SimulationData extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimulationData.class);
    /** Operation time in ticks, FE per operation and HV per batch when a profile names none. */
    static final int DEFAULT_TIME = 100;
    static final long DEFAULT_FE = 1_000L;
    static final long DEFAULT_HV = 1L;

    /** One output: an item and how many of it an operation gives, from min to max. */
    public record Output(ResourceLocation item, int min, int max) {}

    /**
     * A loaded profile. A mob profile's outputs depend on the crystal's entity type (entities);
     * outputs apply to every crystal of the profile.
     */
    public record Profile(ResourceLocation id, String kind, String translationKey, ResourceLocation icon,
                          List<Output> outputs, Map<ResourceLocation, List<Output>> entities,
                          int time, long fe, long hv) {
        public SimulationProfileView view() {
            return new SimulationProfileView(id, kind, translationKey, icon);
        }
    }

    /** Each reload swaps in a new map. */
    private static volatile Map<ResourceLocation, Profile> profiles = Map.of();

    public SimulationData() {
        super(new Gson(), "simulation_profile");
    }

    /**
     * Drops everything derived from the profiles, so the next lookup rebuilds it; this includes
     * the primordial ore mappings.
     */
    public static void invalidate() {
        MineralSimulationData.invalidateResolved();
        PrimordialOreResolver.invalidate();
    }

    /** The profile with this id as seen in the given level; empty when there is none. */
    public static Optional<SimulationProfileView> profile(ServerLevel level, ResourceLocation id) {
        return loaded(level, id).map(Profile::view);
    }

    /** The full profile, a mineral's own profile built from its rule. */
    static Optional<Profile> loaded(ServerLevel level, ResourceLocation id) {
        Profile profile = profiles.get(id);
        if (profile != null) return Optional.of(profile);
        return MineralSimulationData.resolveProfile(level, id).mineral().map(mineral -> mineral(id, mineral));
    }

    private static Profile mineral(ResourceLocation id, ResolvedMineral mineral) {
        // Without a named item, the first item of the item tag is produced.
        List<Output> outputs = mineral.item().or(() -> mineral.itemTag().flatMap(tag -> BuiltInRegistries.ITEM
                        .getTag(TagKey.create(Registries.ITEM, tag)).flatMap(set -> set.stream().findFirst())
                        .map(holder -> BuiltInRegistries.ITEM.getKey(holder.value()))))
                .map(item -> List.of(new Output(item, mineral.min(), mineral.max())))
                .orElse(List.of());
        ResourceLocation icon = mineral.icon().or(mineral::item).orElse(mineral.material());
        return new Profile(id, "mineral", translationKey(id), icon, outputs, Map.of(), DEFAULT_TIME, DEFAULT_FE, DEFAULT_HV);
    }

    private static String translationKey(ResourceLocation id) {
        return "simulation_profile." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /**
     * Each file is one profile: kind, icon, outputs [{item, min, max}], for a mob profile entities
     * {entity id: outputs}, and optional time, fe and hv. A malformed file is skipped.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Profile> loaded = new HashMap<>();
        files.forEach((id, json) -> {
            try {
                JsonObject object = json.getAsJsonObject();
                Map<ResourceLocation, List<Output>> entities = new HashMap<>();
                if (object.has("entities")) {
                    object.getAsJsonObject("entities").entrySet().forEach(entry ->
                            entities.put(ResourceLocation.parse(entry.getKey()), outputs(entry.getValue())));
                }
                List<Output> outputs = object.has("outputs") ? outputs(object.get("outputs")) : List.of();
                loaded.put(id, new Profile(id, object.get("kind").getAsString(),
                        object.has("translation_key") ? object.get("translation_key").getAsString() : translationKey(id),
                        ResourceLocation.parse(object.get("icon").getAsString()), outputs, Map.copyOf(entities),
                        object.has("time") ? object.get("time").getAsInt() : DEFAULT_TIME,
                        object.has("fe") ? object.get("fe").getAsLong() : DEFAULT_FE,
                        object.has("hv") ? object.get("hv").getAsLong() : DEFAULT_HV));
            } catch (RuntimeException invalid) {
                LOGGER.warn("Skipping simulation profile {}: {}", id, invalid.getMessage());
            }
        });
        profiles = Map.copyOf(loaded);
        invalidate();
    }

    private static List<Output> outputs(JsonElement json) {
        List<Output> outputs = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray()) {
            JsonObject output = element.getAsJsonObject();
            int min = output.has("min") ? output.get("min").getAsInt() : 1;
            outputs.add(new Output(ResourceLocation.parse(output.get("item").getAsString()), min,
                    output.has("max") ? output.get("max").getAsInt() : min));
        }
        return List.copyOf(outputs);
    }
}

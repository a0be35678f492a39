package dev.miveza.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.miveza.ModContent;
import dev.miveza.api.ResolvedMineral;
import dev.miveza.api.SimulationExtensions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mineral rules read from the simulation_mineral data folder, plus built-in rules: which blocks
 * bind which mineral, and what a mineral profile produces.
 */
public final class MineralSimulationData extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    private static final Logger LOGGER = LoggerFactory.getLogger(MineralSimulationData.class);

    /** One rule: the mineral it gives and the priority it is tried at (higher first). */
    private record Rule(ResolvedMineral mineral, int priority) {}

    /** The datapack rules in the order they are tried; each reload swaps in a new list. */
    private static volatile List<Rule> rules = List.of();
    /** Minerals of code-registered resolvers by profile, found per level over every block. */
    private static final Map<ServerLevel, Map<ResourceLocation, ResolvedMineral>> RESOLVED = new WeakHashMap<>();

    /** A lookup's answer: the mineral, or empty when nothing valid matched. */
    public record Resolution(Optional<ResolvedMineral> mineral) {
        public Resolution {
            Objects.requireNonNull(mineral);
        }

        public boolean valid() {
            return mineral.isPresent();
        }
    }

    public MineralSimulationData() {
        super(GSON, "simulation_mineral");
    }

    /**
     * The profile id a crystal bound to a material gets: c:fluorite gives
     * overload_sim:auto/mineral/c/fluorite.
     */
    public static ResourceLocation autoId(ResourceLocation material) {
        return ModContent.id("auto/mineral/" + material.getNamespace() + "/" + material.getPath());
    }

    /**
     * The mineral a block in a binding ring resolves to in the given level: datapack rules first,
     * then resolvers registered from code, then the built-in rules.
     */
    public static Resolution resolveBinding(ServerLevel level, BlockState state) {
        if (state.isAir()) return new Resolution(Optional.empty());
        for (Rule rule : rules) {
            if (binds(rule.mineral(), state)) return new Resolution(Optional.of(rule.mineral()));
        }
        for (SimulationExtensions.MineralResolver resolver : SimulationExtensions.mineralResolvers()) {
            Optional<ResolvedMineral> mineral = Objects.requireNonNull(resolver.resolve(level, state));
            if (mineral.isPresent()) return new Resolution(mineral);
        }
        for (ResolvedMineral mineral : builtIn()) {
            if (binds(mineral, state)) return new Resolution(Optional.of(mineral));
        }
        return new Resolution(Optional.empty());
    }

    /** The mineral behind a mineral profile id in the given level, in the order resolveBinding uses. */
    public static Resolution resolveProfile(ServerLevel level, ResourceLocation profile) {
        for (Rule rule : rules) {
            if (rule.mineral().profile().equals(profile)) return new Resolution(Optional.of(rule.mineral()));
        }
        ResolvedMineral resolved = resolved(level).get(profile);
        if (resolved != null) return new Resolution(Optional.of(resolved));
        return new Resolution(builtIn().stream().filter(mineral -> mineral.profile().equals(profile)).findFirst());
    }

    /** Drops the minerals found through code-registered resolvers, so the next lookup asks them again. */
    static void invalidateResolved() {
        synchronized (RESOLVED) {
            RESOLVED.clear();
        }
    }

    /**
     * A resolver answers for block states, so the minerals it knows are found by asking it about
     * every registered block in that level; the first answer for a profile is kept.
     */
    private static Map<ResourceLocation, ResolvedMineral> resolved(ServerLevel level) {
        synchronized (RESOLVED) {
            return RESOLVED.computeIfAbsent(level, key -> {
                Map<ResourceLocation, ResolvedMineral> found = new HashMap<>();
                List<SimulationExtensions.MineralResolver> resolvers = SimulationExtensions.mineralResolvers();
                if (resolvers.isEmpty()) return found;
                for (Block block : BuiltInRegistries.BLOCK) {
                    BlockState state = block.defaultBlockState();
                    if (state.isAir()) continue;
                    for (SimulationExtensions.MineralResolver resolver : resolvers) {
                        resolver.resolve(key, state).ifPresent(mineral -> found.putIfAbsent(mineral.profile(), mineral));
                    }
                }
                return found;
            });
        }
    }

    /**
     * Mekanism's fluorite (its storage blocks give 2 to 4 gems) and sulfur (the sulfur ores give
     * one dust), each only while the item it produces exists.
     */
    private static List<ResolvedMineral> builtIn() {
        List<ResolvedMineral> found = new ArrayList<>(2);
        builtIn(found, "c:fluorite", "#c:storage_blocks/fluorite", "mekanism:fluorite_gem", 2, 4);
        builtIn(found, "c:sulfur", "#c:ores/sulfur", "mekanism:dust_sulfur", 1, 1);
        return found;
    }

    private static void builtIn(List<ResolvedMineral> into, String material, String binding, String item, int min, int max) {
        ResourceLocation itemId = ResourceLocation.parse(item);
        if (!BuiltInRegistries.ITEM.containsKey(itemId)) return;
        ResourceLocation materialId = ResourceLocation.parse(material);
        into.add(new ResolvedMineral(autoId(materialId), materialId, binding, Optional.of(itemId), min, max,
                Optional.empty(), Optional.empty(), true));
    }

    /** A binding is a block id, or a block tag written as "#namespace:path". */
    private static boolean binds(ResolvedMineral mineral, BlockState state) {
        String binding = mineral.binding();
        if (binding.startsWith("#")) {
            return state.is(TagKey.create(Registries.BLOCK, ResourceLocation.parse(binding.substring(1))));
        }
        return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(binding)).filter(state::is).isPresent();
    }

    /**
     * Each file is one rule: material, binding.id, and item or item_tag, with optional min (1),
     * max (min), icon, consumes (true) and priority (0). A rule whose item does not exist is
     * skipped, as is a malformed one.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        List<Rule> loaded = new ArrayList<>();
        files.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            try {
                parse(entry.getValue().getAsJsonObject()).ifPresent(loaded::add);
            } catch (RuntimeException invalid) {
                LOGGER.warn("Skipping simulation mineral {}: {}", entry.getKey(), invalid.getMessage());
            }
        });
        // A stable sort keeps file order among rules of the same priority.
        loaded.sort(Comparator.comparingInt(Rule::priority).reversed());
        rules = List.copyOf(loaded);
        SimulationData.invalidate();
    }

    private static Optional<Rule> parse(JsonObject json) {
        ResourceLocation material = ResourceLocation.parse(json.get("material").getAsString());
        String binding = json.getAsJsonObject("binding").get("id").getAsString();
        // Throws for a binding that is neither a block id nor a block tag, so the rule is skipped.
        ResourceLocation.parse(binding.startsWith("#") ? binding.substring(1) : binding);
        Optional<ResourceLocation> item = optionalId(json, "item");
        Optional<ResourceLocation> itemTag = optionalId(json, "item_tag");
        if (item.isPresent() ? !BuiltInRegistries.ITEM.containsKey(item.get()) : itemTag.isEmpty()) {
            return Optional.empty();
        }
        int min = json.has("min") ? json.get("min").getAsInt() : 1;
        int max = json.has("max") ? json.get("max").getAsInt() : min;
        boolean consumes = !json.has("consumes") || json.get("consumes").getAsBoolean();
        int priority = json.has("priority") ? json.get("priority").getAsInt() : 0;
        return Optional.of(new Rule(new ResolvedMineral(autoId(material), material, binding, item, min, max,
                itemTag, optionalId(json, "icon"), consumes), priority));
    }

    private static Optional<ResourceLocation> optionalId(JsonObject json, String key) {
        return json.has(key) ? Optional.of(ResourceLocation.parse(json.get(key).getAsString())) : Optional.empty();
    }
}

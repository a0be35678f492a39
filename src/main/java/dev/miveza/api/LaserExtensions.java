/*
 * Keeps four process-wide registries of addon hooks keyed by resource identifier: beam modifiers,
 * beam targets, particle fuel providers and energy sinks. It also defines the records and
 * interfaces those hooks receive and return. Registration rejects duplicates and then calls
 * OpticalChanges.clearAll. Modifiers and targets are looked up by identifier, while sinks and fuel
 * providers are walked in sorted identifier order, so results don't depend on map iteration order.
 */
package dev.miveza.api;

import dev.miveza.laser.OpticalChanges;
import dev.miveza.laser.ParticleFuelData;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/** Registries for addon laser hooks. */
public final class LaserExtensions {
    private LaserExtensions() {
    }

    public record BeamContext(ServerLevel level, BlockPos position, Direction incoming, long energy, int range, long batchTick) {
    }

    public record ModifierResult(long energy, int range) {
        /**
         * Uses the same bounds as LaserEvents.BeforeModifier, energy 0 to 1000000000000000 and
         * range 0 to 64, so an invalid result fails as soon as it is constructed.
         */
        public ModifierResult {
            if (energy < 0 || energy > 1000000000000000L
                    || range < 0 || range > 64) {
                throw new IllegalArgumentException("invalid laser modifier result");
            }
        }
    }

    @FunctionalInterface
    public interface LaserModifier {
        ModifierResult modify(BeamContext context);
    }

    public record TargetContext(ServerLevel level, BlockPos position, Direction incoming, long energy, long batchTick,
                                BlockPos source, UUID sourceIdentity) {
        /**
         * The short form is for callers with no source. It leaves source and sourceIdentity null,
         * so targets that read them can get null.
         */
        public TargetContext(ServerLevel level, BlockPos position, Direction incoming, long energy, long batchTick) {
            this(level, position, incoming, energy, batchTick, null, null);
        }
    }

    @FunctionalInterface
    public interface LaserTarget {
        boolean accept(TargetContext context);

        /**
         * Both defaults do nothing, so a lambda can serve as a target by supplying only accept.
         */
        default void deactivate(TargetContext context) {
        }

        default void refreshLease(TargetContext context) {
        }
    }

    public interface ParticleConversionProvider {
        Optional<ParticleFuelData.Recipe> match(ItemStack input);

        Optional<ParticleFuelData.Recipe> resolve(ResourceLocation recipeId);
    }

    @FunctionalInterface
    public interface EnergySink {
        long insert(ServerLevel level, BlockPos position, long energy, boolean simulate);
    }

    /**
     * Concurrent maps let registration and lookup run from different threads without outside
     * locking, and each map holds at most one hook per identifier.
     */
    private static final Map<ResourceLocation, LaserModifier> MODIFIERS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, LaserTarget> TARGETS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, ParticleConversionProvider> FUELS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, EnergySink> SINKS = new ConcurrentHashMap<>();

    public static void registerModifier(ResourceLocation id, LaserModifier hook) {
        register(MODIFIERS, id, hook);
    }

    public static void registerTarget(ResourceLocation id, LaserTarget hook) {
        register(TARGETS, id, hook);
    }

    public static void registerFuelProvider(ResourceLocation id, ParticleConversionProvider hook) {
        register(FUELS, id, hook);
    }

    public static void registerEnergySink(ResourceLocation id, EnergySink hook) {
        register(SINKS, id, hook);
    }

    public static LaserModifier modifier(ResourceLocation id) {
        // Returns null, not an empty value, when nothing is registered under the identifier.
        return MODIFIERS.get(id);
    }

    public static LaserTarget target(ResourceLocation id) {
        return TARGETS.get(id);
    }

    /** Snapshot in identifier order. */
    public static List<EnergySink> energySinks() {
        // Sorts by the natural order of ResourceLocation into a new list, so later registrations
        // don't alter a list already returned.
        return SINKS.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
    }

    /** Providers are queried in identifier order; the first match wins. */
    public static Optional<ParticleFuelData.Recipe> matchFuel(ItemStack input) {
        for (var entry : FUELS.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            // A provider that returns null instead of an empty Optional throws
            // NullPointerException here, which stops the search.
            Optional<ParticleFuelData.Recipe> recipe = Objects.requireNonNull(entry.getValue().match(input));
            if (recipe.isPresent()) {
                return recipe;
            }
        }
        return Optional.empty();
    }

    /** Rejects a provider that answers with a recipe of a different ID. */
    public static Optional<ParticleFuelData.Recipe> resolveFuel(ResourceLocation id) {
        for (var entry : FUELS.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList()) {
            Optional<ParticleFuelData.Recipe> recipe = Objects.requireNonNull(entry.getValue().resolve(id));
            if (recipe.isPresent()) {
                // A mismatched ID throws rather than moving on to later providers.
                if (!recipe.get().id().equals(id)) {
                    throw new IllegalStateException("fuel provider returned a different recipe ID");
                }
                return recipe;
            }
        }
        return Optional.empty();
    }

    private static <T> void register(Map<ResourceLocation, T> hooks, ResourceLocation id, T hook) {
        // putIfAbsent stores the hook and detects an existing one in a single step, so two racing
        // registrations for one identifier cannot both succeed.
        if (hooks.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(hook)) != null) {
            throw new IllegalArgumentException("duplicate laser extension " + id);
        }
        // Runs only after a hook is actually stored, since a duplicate throws first.
        OpticalChanges.clearAll();
    }
}

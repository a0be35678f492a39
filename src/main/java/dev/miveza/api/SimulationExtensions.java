package dev.miveza.api;

import dev.miveza.data.SimulationData;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Registries for addon simulation hooks. */
public final class SimulationExtensions {
    private SimulationExtensions() {
    }

    /** Gives the mineral a block state stands for in a level, or empty; it may differ per level. */
    @FunctionalInterface
    public interface MineralResolver {
        Optional<ResolvedMineral> resolve(ServerLevel level, BlockState state);
    }

    private static final Map<ResourceLocation, MineralResolver> RESOLVERS = new ConcurrentHashMap<>();

    /** A later resolver under the same ID replaces the earlier one. */
    public static void registerMineralResolver(ResourceLocation id, MineralResolver resolver) {
        RESOLVERS.put(Objects.requireNonNull(id), Objects.requireNonNull(resolver));
        // Derived mineral lookups are rebuilt with the new resolver on their next use.
        SimulationData.invalidate();
    }

    /** Snapshot in identifier order. */
    public static List<MineralResolver> mineralResolvers() {
        return RESOLVERS.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
    }
}

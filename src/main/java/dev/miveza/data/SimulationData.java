package dev.miveza.data;

import dev.miveza.api.SimulationProfileView;
import dev.miveza.multiblock.PrimordialOreResolver;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** The simulation profiles: what each crystal profile is and produces. */
public final class SimulationData {
    private SimulationData() {
    }

    /**
     * Drops everything derived from the profiles, so the next lookup rebuilds it; this includes
     * the primordial ore mappings.
     */
    public static void invalidate() {
        PrimordialOreResolver.invalidate();
    }

    /** The profile with this id as seen in the given level; empty when there is none. */
    public static Optional<SimulationProfileView> profile(ServerLevel level, ResourceLocation id) {
        throw new UnsupportedOperationException("Crystals, the single simulation chamber and their data work");
    }
}

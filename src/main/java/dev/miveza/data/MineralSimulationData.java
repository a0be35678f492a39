package dev.miveza.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dev.miveza.ModContent;
import dev.miveza.api.ResolvedMineral;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mineral rules read from the simulation_mineral data folder, plus built-in rules: which blocks
 * bind which mineral, and what a mineral profile produces.
 */
public final class MineralSimulationData extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();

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

    /** The mineral a block in a binding ring resolves to in the given level. */
    public static Resolution resolveBinding(ServerLevel level, BlockState state) {
        throw new UnsupportedOperationException("Crystals, the single simulation chamber and their data work");
    }

    /** The mineral behind a mineral profile id in the given level. */
    public static Resolution resolveProfile(ServerLevel level, ResourceLocation profile) {
        throw new UnsupportedOperationException("Crystals, the single simulation chamber and their data work");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        throw new UnsupportedOperationException("Crystals, the single simulation chamber and their data work");
    }
}

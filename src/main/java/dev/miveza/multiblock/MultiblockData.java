package dev.miveza.multiblock;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The chamber's data from multiblock_simulation: which blocks count as which floor module, the
 * primordial ore overrides, and a generation that changes with every reload.
 */
public final class MultiblockData {
    private MultiblockData() {}

    /** The current data generation; caches keyed on it are dropped when it changes. */
    public static String generation() {
        throw new UnsupportedOperationException("The simulation chamber works");
    }

    /** The ore block the data maps a mineral profile to, if it names one. */
    public static Optional<ResourceLocation> primordialOverride(ResourceLocation profile) {
        throw new UnsupportedOperationException("The simulation chamber works");
    }

    /** The floor module kind of a block, or null when it is no module (air included). */
    @Nullable public static SimulationPartBlock.Kind module(Block block) {
        throw new UnsupportedOperationException("The simulation chamber works");
    }
}

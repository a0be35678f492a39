package dev.miveza.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Client registry of formed chamber shells, kept per level. */
public final class SimulationShellVisuals {
    private SimulationShellVisuals() {}

    /** The controller position of the formed shell that holds this cell, or null. */
    @Nullable public static BlockPos lookup(Level level, BlockPos pos) {
        throw new UnsupportedOperationException("The simulation chamber works");
    }
}

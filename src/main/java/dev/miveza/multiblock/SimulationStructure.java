package dev.miveza.multiblock;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A formed chamber: the cube from min with edge length size, its bound member and glass cells,
 * the one shell interface if any, and what the floor modules add up to.
 */
public record SimulationStructure(BlockPos min, int size, List<BlockPos> members, List<BlockPos> glass,
                                  @Nullable BlockPos networkInterface, int t1, int t2, int t3, int fortune,
                                  boolean overload, boolean smelting, boolean primordial) {
    /** A structure without a primordial module. */
    public SimulationStructure(BlockPos min, int size, List<BlockPos> members, List<BlockPos> glass,
                               @Nullable BlockPos networkInterface, int t1, int t2, int t3, int fortune,
                               boolean overload, boolean smelting) {
        this(min, size, members, glass, networkInterface, t1, t2, t3, fortune, overload, smelting, false);
    }
}

/*
 * An immutable record of a multiblock's center, its member positions and an optional network
 * interface. The constructor stores immutable copies of the positions, and the member list from
 * toList() cannot be modified.
 */
package dev.miveza.laser;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public record LaserStructure(BlockPos center, List<BlockPos> members, @Nullable BlockPos networkInterface) {
    public LaserStructure {
        center = center.immutable();
        members = members.stream().map(BlockPos::immutable).toList();
        if (networkInterface != null) networkInterface = networkInterface.immutable();
    }

    public @Nullable BlockPos networkInterface() { return networkInterface; }
}

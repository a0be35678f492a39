// Stand-in for AE2LT's WirelessConnectorTargetHelper: the positions one connector click reaches:
// the clicked block, or in batch mode every block of the same kind joined to it face to face.
package com.moakiee.ae2lt.logic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class WirelessConnectorTargetHelper {
    private WirelessConnectorTargetHelper() {}

    /** At most limit positions, the clicked one first; unloaded positions are never visited. */
    public static List<BlockPos> collectTargets(Level level, BlockPos pos, boolean batch, int limit) {
        if (limit <= 0 || !level.isLoaded(pos)) {
            return List.of();
        }
        if (!batch) {
            return List.of(pos.immutable());
        }
        Block block = level.getBlockState(pos).getBlock();
        Set<BlockPos> found = new LinkedHashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        found.add(pos.immutable());
        open.add(pos.immutable());
        while (!open.isEmpty() && found.size() < limit) {
            BlockPos current = open.poll();
            for (Direction side : Direction.values()) {
                BlockPos next = current.relative(side);
                if (found.size() < limit && level.isLoaded(next) && level.getBlockState(next).is(block) && found.add(next)) {
                    open.add(next);
                }
            }
        }
        return new ArrayList<>(found);
    }
}

/*
 * Builds the full 7×7×7 block layout that a workstation expects around its controller. position
 * maps grid coordinates to world positions using the controller's facing, and template maps each
 * grid cell to a block through WorkstationGeometry.part.
 */
package dev.miveza.workstation;

import dev.miveza.core.WorkstationGeometry;
import dev.miveza.laser.LaserContent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Structural template of the workstation.
 */
public final class WorkstationStructure {
    private WorkstationStructure() {
    }

    public static BlockPos position(BlockPos controller, Direction facing, int x, int y, int z) {
        // Vertical facings are rejected before any position is computed.
        if (facing.getAxis() == Direction.Axis.Y) {
            throw new IllegalArgumentException("horizontal workstation");
        }
        // Grid x runs sideways with x = 3 on the controller's column, z runs backward away from
        // the facing, and y runs upward. For example, facing north, cell (5, 1, 2) is 2 blocks
        // east, 2 blocks south and 1 block up from the controller.
        return controller.relative(facing.getClockWise(), x - 3).relative(facing.getOpposite(), z).above(y);
    }

    public static Map<BlockPos, BlockState> template(BlockPos controller, Direction facing) {
        // Keeps insertion order (x, then y, then z), so callers iterate the cells in a fixed
        // order; the result holds all 343 cells, air included, and is read-only.
        LinkedHashMap<BlockPos, BlockState> cells = new LinkedHashMap<>();
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                for (int z = 0; z < 7; z++) {
                    // A switch expression over the enum with no default must list every part kind,
                    // so any new kind has to be given a block here.
                    BlockState state = switch (WorkstationGeometry.part(x, y, z)) {
                        case CONTROLLER -> WorkstationContent.CONTROLLER.get().defaultBlockState()
                            .setValue(HighEnergyWorkstationBlock.FACING, facing);
                        case FRAME -> LaserContent.FRAME.get().defaultBlockState();
                        case GLASS -> LaserContent.GLASS.get().defaultBlockState();
                        case RECEIVER -> LaserContent.PORT.get().defaultBlockState();
                        case AIR -> Blocks.AIR.defaultBlockState();
                    };
                    cells.put(position(controller, facing, x, y, z), state);
                }
            }
        }
        return Collections.unmodifiableMap(cells);
    }

    // Compares blocks only; state properties are ignored.
    public static boolean matches(BlockState expected, BlockState actual) {
        return actual.is(expected.getBlock());
    }
}

// Stand-in for AE2's OrientationStrategies: the orientation strategies blocks choose from.
package appeng.api.orientation;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Gives three shared strategies: none, fixed at north, and two that read a state property and give
 * north when it is absent. None of them stores a spin, so spin is always 0 here, unlike AE2, whose
 * full strategy keeps one.
 */
public final class OrientationStrategies {
    private static final IOrientationStrategy NONE = new IOrientationStrategy() {
        @Override
        public Direction getFacing(BlockState state) {
            return Direction.NORTH;
        }

        @Override
        public Collection<Property<?>> getProperties() {
            return List.of();
        }
    };

    /** Facing any of the six directions, kept in the FACING property. */
    private static final IOrientationStrategy FACING = new IOrientationStrategy() {
        @Override
        public Direction getFacing(BlockState state) {
            return state.hasProperty(BlockStateProperties.FACING)
                    ? state.getValue(BlockStateProperties.FACING)
                    : Direction.NORTH;
        }

        @Override
        public Collection<Property<?>> getProperties() {
            return List.of(BlockStateProperties.FACING);
        }
    };

    /** Facing one of the four horizontal directions, kept in the HORIZONTAL_FACING property. */
    private static final IOrientationStrategy HORIZONTAL_FACING = new IOrientationStrategy() {
        @Override
        public Direction getFacing(BlockState state) {
            return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                    ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                    : Direction.NORTH;
        }

        @Override
        public Collection<Property<?>> getProperties() {
            return List.of(BlockStateProperties.HORIZONTAL_FACING);
        }
    };

    private OrientationStrategies() {}

    /** No orientation: always north. */
    public static IOrientationStrategy none() {
        return NONE;
    }

    public static IOrientationStrategy facing() {
        return FACING;
    }

    public static IOrientationStrategy horizontalFacing() {
        return HORIZONTAL_FACING;
    }
}

// Stand-in for AE2's BlockOrientation: where a block faces and how far it is spun around that
// direction.
package appeng.api.orientation;

import appeng.block.AEBaseEntityBlock;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public record BlockOrientation(Direction facing, int spin) {
    public static BlockOrientation get(IOrientationStrategy strategy, BlockState state) {
        return new BlockOrientation(strategy.getFacing(state), strategy.getSpin(state));
    }

    /** Read with the block's own strategy; blocks that have none face north. */
    public static BlockOrientation get(BlockState state) {
        return get(state.getBlock() instanceof AEBaseEntityBlock<?> block
                ? block.getOrientationStrategy()
                : OrientationStrategies.none(), state);
    }
}

// Stand-in for AE2's IOrientationStrategy: how a block keeps its orientation in its state.
package appeng.api.orientation;

import java.util.Collection;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public interface IOrientationStrategy {
    Direction getFacing(BlockState state);

    default int getSpin(BlockState state) {
        return 0;
    }

    /** The block state properties the orientation is stored in; the block adds them to its states. */
    Collection<Property<?>> getProperties();
}

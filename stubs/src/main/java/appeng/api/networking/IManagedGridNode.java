// Stand-in for AE2's IManagedGridNode: the grid node a block entity keeps; it is configured first
// and exists as a real node between create and destroy.
package appeng.api.networking;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public interface IManagedGridNode {
    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setVisualRepresentation(ItemLike visual);

    /** Sides toward which the node connects to adjacent nodes. */
    IManagedGridNode setExposedOnSides(Set<Direction> sides);

    /** Offers a service (storage provider, power storage) to the grid the node is in. */
    <T> IManagedGridNode addService(Class<T> type, T service);

    /** Creates the node at that position and connects it to the adjacent exposed nodes. */
    void create(Level level, BlockPos pos);

    /** Destroys the node with all its connections. */
    void destroy();

    /** Null while the node is not created. */
    IGridNode getNode();

    /** Null while the node is not created. */
    IGrid getGrid();

    boolean isActive();
}

// Stand-in for AE2's IGridNode: a node of a grid, owned by a block entity or another host.
package appeng.api.networking;

import java.util.List;

public interface IGridNode {
    /** The object the node was made for: a block entity or a part. */
    Object getOwner();

    /** Null once the node is destroyed. */
    IGrid getGrid();

    /** True while the node is in a powered grid. */
    boolean isActive();

    /** Whether the node has the channel it needs; channels are not counted here, so any node in a grid has one. */
    boolean meetsChannelRequirements();

    /** The connections this node takes part in, in the order they were made. */
    List<IGridConnection> getConnections();

    /** The service of that type that the node's owner offered, or null. */
    <T> T getService(Class<T> type);
}

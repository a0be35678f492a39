// Stand-in for AE2's GridHelper: explicit connections between grid nodes.
package appeng.api.networking;

import appeng.me.GridConnection;
import appeng.me.GridNode;

public final class GridHelper {
    private GridHelper() {}

    /**
     * Connects two created nodes, merging their grids. Fails for a node with itself, for nodes
     * already connected, and for a node that is not created (or not one of the grid's nodes).
     */
    public static IGridConnection createConnection(IGridNode a, IGridNode b) {
        if (!(a instanceof GridNode first) || !(b instanceof GridNode second)) {
            throw new IllegalArgumentException("not grid nodes: " + a + ", " + b);
        }
        return GridConnection.create(first, second, null);
    }
}

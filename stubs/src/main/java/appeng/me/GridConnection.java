// Stand-in for AE2's GridConnection: a connection between two created nodes, either between
// adjacent blocks (with the side it leaves the first node from) or explicit (no side).
package appeng.me;

import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

public final class GridConnection implements IGridConnection {
    private final GridNode a;
    private final GridNode b;
    private final Direction side;

    private GridConnection(GridNode a, GridNode b, Direction side) {
        this.a = a;
        this.b = b;
        this.side = side;
    }

    /** Connects two created nodes and merges their grids. */
    public static GridConnection create(GridNode a, GridNode b, Direction side) {
        if (a == b) {
            throw new IllegalArgumentException("a node cannot connect to itself");
        }
        if (a.grid == null || b.grid == null) {
            throw new IllegalStateException("cannot connect a node that is not created");
        }
        if (a.isConnectedTo(b)) {
            throw new IllegalStateException("nodes are already connected");
        }
        List<GridNode> affected = new ArrayList<>(a.grid.nodes);
        if (b.grid != a.grid) {
            affected.addAll(b.grid.nodes);
        }
        GridConnection connection = new GridConnection(a, b, side);
        a.connections.add(connection);
        b.connections.add(connection);
        Grid.merge(a.grid, b.grid);
        Grid.refreshStates(affected);
        return connection;
    }

    @Override
    public IGridNode a() {
        return a;
    }

    @Override
    public IGridNode b() {
        return b;
    }

    @Override
    public IGridNode getOtherSide(IGridNode node) {
        if (node == a) {
            return b;
        }
        if (node == b) {
            return a;
        }
        throw new IllegalArgumentException("node is not an end of this connection");
    }

    /** The side this connection leaves the given node from; null for an explicit connection. */
    Direction sideFrom(GridNode node) {
        return side == null ? null : node == a ? side : side.getOpposite();
    }

    @Override
    public void destroy() {
        if (a.grid == null) {
            remove();
            return;
        }
        List<GridNode> affected = List.copyOf(a.grid.nodes);
        if (remove()) {
            Grid.refreshStates(affected);
        }
    }

    /** Takes the connection off both nodes and splits their grid if they are no longer joined. */
    boolean remove() {
        if (!a.connections.remove(this)) {
            return false;
        }
        b.connections.remove(this);
        Grid.split(a, b);
        return true;
    }
}

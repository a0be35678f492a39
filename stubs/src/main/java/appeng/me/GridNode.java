// Stand-in for AE2's GridNode: a created grid node; it belongs to exactly one grid and connects to
// the exposed nodes of adjacent blocks and to nodes it is explicitly connected with.
package appeng.me;

import appeng.api.AECapabilities;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class GridNode implements IGridNode {
    private final Object owner;
    private final Map<Class<?>, Object> services;
    private final Level level;
    private final BlockPos pos;
    private final BiConsumer<GridNode, IGridNodeListener.State> stateListener;
    private final EnumSet<Direction> exposed = EnumSet.noneOf(Direction.class);
    final List<GridConnection> connections = new ArrayList<>();
    Grid grid;
    /** The active state the owner was last told about. */
    boolean lastActive;

    /** The services map is the owner's and is read live. */
    public GridNode(Object owner, Map<Class<?>, Object> services, Set<Direction> exposedSides, Level level, BlockPos pos,
                    BiConsumer<GridNode, IGridNodeListener.State> stateListener) {
        this.owner = owner;
        this.services = services;
        this.level = level;
        this.pos = pos.immutable();
        this.stateListener = stateListener;
        exposed.addAll(exposedSides);
    }

    /** Puts the node in a grid of its own and connects it to the adjacent exposed nodes. */
    public void join() {
        if (grid != null) {
            return;
        }
        grid = new Grid();
        grid.nodes.add(this);
        updateInWorldConnections();
        if (grid != null) {
            Grid.refreshStates(List.copyOf(grid.nodes));
        }
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public boolean isActive() {
        return grid != null && grid.isPowered();
    }

    @Override
    public boolean meetsChannelRequirements() {
        return grid != null;
    }

    @Override
    public List<IGridConnection> getConnections() {
        return List.copyOf(connections);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public void setExposedOnSides(Set<Direction> sides) {
        exposed.clear();
        exposed.addAll(sides);
        updateInWorldConnections();
    }

    boolean isConnectedTo(GridNode other) {
        for (GridConnection connection : connections) {
            if (connection.getOtherSide(this) == other) {
                return true;
            }
        }
        return false;
    }

    void notifyStateChanged(IGridNodeListener.State state) {
        stateListener.accept(this, state);
    }

    /**
     * Drops adjacency connections that no longer hold (side no longer exposed, neighbour gone) and
     * makes the missing ones.
     */
    public void updateInWorldConnections() {
        if (grid == null) {
            return;
        }
        for (GridConnection connection : List.copyOf(connections)) {
            Direction side = connection.sideFrom(this);
            if (side != null && (!exposed.contains(side) || neighbour(side) != connection.getOtherSide(this))) {
                connection.destroy();
            }
        }
        for (Direction side : List.copyOf(exposed)) {
            GridNode other = neighbour(side);
            if (grid != null && other != null && other != this && !isConnectedTo(other)) {
                GridConnection.create(this, other, side);
            }
        }
    }

    /** The created node that the block on that side exposes toward this one, or null. */
    private GridNode neighbour(Direction side) {
        BlockPos at = pos.relative(side);
        if (!level.hasChunkAt(at)) {
            return null;
        }
        IInWorldGridNodeHost host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, at);
        // Hosts that registered no capability are still found through their block entity.
        if (host == null && level.getBlockEntity(at) instanceof IInWorldGridNodeHost entity) {
            host = entity;
        }
        IGridNode node = host == null ? null : host.getGridNode(side.getOpposite());
        return node instanceof GridNode other && other.grid != null ? other : null;
    }

    /** Removes the node and all its connections; the rest of its grid may split. */
    public void destroy() {
        if (grid == null) {
            return;
        }
        List<GridNode> affected = List.copyOf(grid.nodes);
        for (GridConnection connection : List.copyOf(connections)) {
            connection.remove();
        }
        grid.nodes.remove(this);
        grid = null;
        lastActive = false;
        Grid.refreshStates(affected);
    }

    @Override
    public String toString() {
        return "GridNode[" + pos + "]";
    }
}

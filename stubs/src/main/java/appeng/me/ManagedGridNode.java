// Stand-in for AE2's ManagedGridNode: the node settings a block entity keeps, and the real node
// while it is created. Flags, idle power usage and the visual representation change nothing in
// this host's grids (no channels, no idle drain, nothing drawn), so they are not kept.
package appeng.me;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Holds the owner's exposed sides and services until create builds one GridNode from them at a
 * level and position and joins it, relaying its state changes to the listener. Later side changes
 * reach the live node. destroy clears the field before destroying that node. With no node, getNode
 * and getGrid give null and isActive gives false.
 */
public final class ManagedGridNode<T> implements IManagedGridNode {
    private final T owner;
    private final IGridNodeListener<T> listener;
    private final EnumSet<Direction> exposed = EnumSet.allOf(Direction.class);
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private GridNode node;

    public ManagedGridNode(T owner, IGridNodeListener<T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public IManagedGridNode setFlags(GridFlags... flags) {
        return this;
    }

    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        return this;
    }

    @Override
    public IManagedGridNode setVisualRepresentation(ItemLike visual) {
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> sides) {
        exposed.clear();
        exposed.addAll(sides);
        if (node != null) {
            node.setExposedOnSides(exposed);
        }
        return this;
    }

    public boolean isExposedOnSide(Direction side) {
        return exposed.contains(side);
    }

    @Override
    public <S> IManagedGridNode addService(Class<S> type, S service) {
        services.put(type, service);
        return this;
    }

    @Override
    public void create(Level level, BlockPos pos) {
        if (node == null) {
            node = new GridNode(owner, services, exposed, level, pos,
                    (created, state) -> listener.onStateChanged(owner, created, state));
            node.join();
        }
    }

    @Override
    public void destroy() {
        if (node != null) {
            GridNode destroyed = node;
            node = null;
            destroyed.destroy();
        }
    }

    @Override
    public IGridNode getNode() {
        return node;
    }

    @Override
    public IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    @Override
    public boolean isActive() {
        return node != null && node.isActive();
    }
}

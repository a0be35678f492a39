// Stand-in for AE2's Grid: the nodes joined by connections, powered while one of them stores
// power, with a storage service over what its nodes mount.
package appeng.me;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;
import appeng.me.service.StorageService;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Grid implements IGrid {
    /** No node offers patterns here and there are no crafting CPUs. */
    private static final ICraftingService CRAFTING = new ICraftingService() {};

    final Set<GridNode> nodes = new LinkedHashSet<>();
    private final StorageService storage = new StorageService(this);

    @Override
    public IStorageService getStorageService() {
        return storage;
    }

    @Override
    public ICraftingService getCraftingService() {
        return CRAFTING;
    }

    /** The power held by the power storages of the grid's nodes, drawn from them in turn. */
    @Override
    public IEnergyService getEnergyService() {
        return new IEnergyService() {
            @Override
            public double getStoredPower() {
                return powerStorages().stream().mapToDouble(IAEPowerStorage::getAECurrentPower).sum();
            }

            @Override
            public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
                double drawn = 0;
                for (IAEPowerStorage power : powerStorages()) {
                    if (drawn >= amount) break;
                    drawn += power.extractAEPower(amount - drawn, mode, multiplier);
                }
                return drawn;
            }
        };
    }

    private List<IAEPowerStorage> powerStorages() {
        return nodes.stream().map(node -> node.getService(IAEPowerStorage.class))
                .filter(power -> power != null).toList();
    }

    @Override
    public Set<IGridNode> getNodes() {
        return Collections.unmodifiableSet(nodes);
    }

    public boolean isPowered() {
        for (GridNode node : nodes) {
            IAEPowerStorage power = node.getService(IAEPowerStorage.class);
            if (power != null && power.getAECurrentPower() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Tells every node whose active state changed; a power storage calls this when it fills or empties. */
    public void refreshStates() {
        refreshStates(List.copyOf(nodes));
    }

    static void refreshStates(Collection<GridNode> affected) {
        for (GridNode node : affected) {
            boolean active = node.isActive();
            if (node.grid != null && active != node.lastActive) {
                node.lastActive = active;
                node.notifyStateChanged(IGridNodeListener.State.POWER);
            }
        }
    }

    /** The larger grid takes in the nodes of the smaller one. */
    static void merge(Grid first, Grid second) {
        if (first == second) {
            return;
        }
        Grid kept = first.nodes.size() >= second.nodes.size() ? first : second;
        Grid merged = kept == first ? second : first;
        for (GridNode node : merged.nodes) {
            node.grid = kept;
        }
        kept.nodes.addAll(merged.nodes);
        merged.nodes.clear();
    }

    /** After a connection between a and b went: if they are no longer joined, the smaller part moves to a new grid. */
    static void split(GridNode a, GridNode b) {
        Grid grid = a.grid;
        if (grid == null || b.grid != grid) {
            return;
        }
        Set<GridNode> fromA = reachable(a);
        if (fromA.contains(b)) {
            return;
        }
        Set<GridNode> fromB = reachable(b);
        Set<GridNode> moved = fromA.size() < fromB.size() ? fromA : fromB;
        Grid split = new Grid();
        grid.nodes.removeAll(moved);
        for (GridNode node : moved) {
            node.grid = split;
        }
        split.nodes.addAll(moved);
    }

    private static Set<GridNode> reachable(GridNode start) {
        Set<GridNode> seen = new LinkedHashSet<>();
        Deque<GridNode> open = new ArrayDeque<>();
        seen.add(start);
        open.add(start);
        while (!open.isEmpty()) {
            GridNode current = open.poll();
            for (GridConnection connection : current.connections) {
                GridNode next = (GridNode) connection.getOtherSide(current);
                if (seen.add(next)) {
                    open.add(next);
                }
            }
        }
        return seen;
    }
}

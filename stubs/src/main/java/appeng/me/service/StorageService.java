// Stand-in for AE2's StorageService: a grid's storage; its inventory asks, on every call, each
// node's storage provider for its mounted storages and goes through them by priority.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Insert and extract pass what is still wanted down the mounts in order and clamp each reply to
 * 0..remaining. For example, asking 100 from mounts that report 60 and then 70 counts 60 and then
 * 40, so the call returns 100. Unlike a cache, getCachedInventory builds a new count on every
 * call.
 */
public final class StorageService implements IStorageService {
    private record Mount(MEStorage inventory, int priority) {}

    private final IGrid grid;
    private final List<IStorageProvider> globalProviders = new ArrayList<>();
    private final MEStorage inventory = new MEStorage() {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            long remaining = amount;
            for (MEStorage storage : mounted()) {
                if (remaining <= 0) {
                    break;
                }
                remaining -= Math.clamp(storage.insert(what, remaining, mode, source), 0L, remaining);
            }
            return Math.max(0L, amount - remaining);
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            long remaining = amount;
            for (MEStorage storage : mounted()) {
                if (remaining <= 0) {
                    break;
                }
                remaining -= Math.clamp(storage.extract(what, remaining, mode, source), 0L, remaining);
            }
            return Math.max(0L, amount - remaining);
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            for (MEStorage storage : mounted()) {
                storage.getAvailableStacks(out);
            }
        }
    };

    public StorageService(IGrid grid) {
        this.grid = grid;
    }

    @Override
    public MEStorage getInventory() {
        return inventory;
    }

    @Override
    public KeyCounter getCachedInventory() {
        return inventory.getAvailableStacks();
    }

    @Override
    public void addGlobalStorageProvider(IStorageProvider provider) {
        globalProviders.add(provider);
    }

    /** Highest priority first; equal priorities in node order, then the global providers. */
    private List<MEStorage> mounted() {
        List<Mount> mounts = new ArrayList<>();
        List<IStorageProvider> providers = new ArrayList<>();
        for (IGridNode node : List.copyOf(grid.getNodes())) {
            IStorageProvider provider = node.getService(IStorageProvider.class);
            if (provider != null) {
                providers.add(provider);
            }
        }
        providers.addAll(globalProviders);
        for (IStorageProvider provider : providers) {
            provider.mountInventories((storage, priority) -> mounts.add(new Mount(storage, priority)));
        }
        mounts.sort(Comparator.comparingInt(Mount::priority).reversed());
        return mounts.stream().map(Mount::inventory).toList();
    }
}

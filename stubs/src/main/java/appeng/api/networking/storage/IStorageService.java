// Stand-in for AE2's IStorageService: a grid's storage, whose inventory joins every storage that
// the grid's nodes mount.
package appeng.api.networking.storage;

import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;

public interface IStorageService {
    MEStorage getInventory();

    /** What the inventory holds now, as a counter. */
    KeyCounter getCachedInventory();

    /** A provider that mounts its storages into this grid without being a node of it. */
    void addGlobalStorageProvider(IStorageProvider provider);
}

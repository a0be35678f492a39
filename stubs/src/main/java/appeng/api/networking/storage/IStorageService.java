// Stand-in for AE2's IStorageService: a grid's storage, whose inventory joins every storage that
// the grid's nodes mount.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

public interface IStorageService {
    MEStorage getInventory();
}

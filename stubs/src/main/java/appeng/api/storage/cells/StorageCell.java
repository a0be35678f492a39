// Stand-in for AE2's StorageCell: the storage of one cell item, which writes its contents back into
// the item when persisted.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

public interface StorageCell extends MEStorage {
    void persist();
}

// Stand-in for AE2's BasicStorageCell: a storage cell item for keys of one type, holding up to its
// number of bytes.
package appeng.items.storage;

import appeng.api.stacks.AEKeyType;

import net.minecraft.world.item.Item;

public class BasicStorageCell extends Item {
    private final AEKeyType keyType;
    private final long totalBytes;

    public BasicStorageCell(Properties properties, AEKeyType keyType, long totalBytes) {
        super(properties);
        this.keyType = keyType;
        this.totalBytes = totalBytes;
    }

    public AEKeyType getKeyType() {
        return keyType;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}

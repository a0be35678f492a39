// Stand-in for AE2's ExternalStorageStrategy: how to reach one kind of key in a block outside the
// grid, as an ME storage.
package appeng.api.behaviors;

import appeng.api.storage.MEStorage;

public interface ExternalStorageStrategy {
    /**
     * The storage over the block's handler, or null when the block has none now; injectOrExtract
     * runs after each real change through it.
     */
    MEStorage createWrapper(boolean extractableOnly, Runnable injectOrExtractCallback);
}

/*
 * Moves lightning energy between a networked block entity and its grid's storage: extraction goes
 * through the resolved upstream API, while refunds insert directly into the grid inventory.
 */
package dev.miveza.compat;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.blockentity.grid.AENetworkedBlockEntity;

/** 从网络仓库提取或退还闪电能量。 */
public final class LightningNetwork {
    private LightningNetwork() {}

    public static long extract(AENetworkedBlockEntity be, long amount, boolean simulate) {
        IActionSource source = IActionSource.ofMachine(be);
        // Always draws the high-voltage tier (extreme is false), with the block entity as the
        // action source.
        return UpstreamApi.get().extract(be, false, amount, simulate, source);
    }

    public static long refund(
            AENetworkedBlockEntity be, long amount, boolean legacyEhv) {
        // Non-positive amounts refund nothing; a node with no grid also reports 0, otherwise the
        // inserted amount is returned.
        if (amount <= 0) {
            return 0;
        }
        IGrid grid = be.getMainNode().getGrid();
        return grid == null ? 0 : grid.getStorageService().getInventory().insert(
                UpstreamApi.get().key(legacyEhv),
                amount,
                Actionable.MODULATE,
                IActionSource.ofMachine(be));
    }
}

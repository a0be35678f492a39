// Stand-in for AE2LT's LightningApi: the public way to name lightning keys and to draw lightning
// from the ME network a machine is on.
package com.moakiee.ae2lt.api.lightning;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.moakiee.ae2lt.me.key.LightningKey;

public final class LightningApi {
    private LightningApi() {}

    public static AEKey keyOf(LightningTier tier) {
        return LightningKey.of(tier);
    }

    /** Lightning access through the grid of the host's actionable node, acting as the given source. */
    public static Access forHost(IActionHost host, IActionSource source) {
        return new Access(host, source);
    }

    public static final class Access {
        private final IActionHost host;
        private final IActionSource source;

        private Access(IActionHost host, IActionSource source) {
            this.host = host;
            this.source = source;
        }

        /** Takes up to amount of the tier from the grid's storage; nothing while the node is missing or inactive. */
        public long extract(LightningTier tier, long amount, boolean simulate) {
            IGridNode node = host.getActionableNode();
            if (amount <= 0 || node == null || !node.isActive()) {
                return 0;
            }
            return node.getGrid().getStorageService().getInventory().extract(keyOf(tier), amount,
                    simulate ? Actionable.SIMULATE : Actionable.MODULATE, source);
        }
    }
}

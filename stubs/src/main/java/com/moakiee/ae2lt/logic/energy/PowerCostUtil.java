// Stand-in for AE2LT's PowerCostUtil: the AE power a grid pays to move resources. This host's grids
// run on energy cells that are never drained, so a powered grid affords any amount and an
// unpowered one none.
package com.moakiee.ae2lt.logic.energy;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;
import appeng.me.Grid;

public final class PowerCostUtil {
    private PowerCostUtil() {}

    /** How much of amount the grid's power pays for. */
    public static long maxAffordable(IGrid grid, AEKey key, long amount) {
        return grid instanceof Grid powered && powered.isPowered() ? Math.max(0L, amount) : 0L;
    }

    /** Charges the grid for moving amount; its cells never run down here. */
    public static void consume(IGrid grid, AEKey key, long amount) {
    }
}

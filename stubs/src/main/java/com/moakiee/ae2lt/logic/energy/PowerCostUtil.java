// Stand-in for AE2LT's PowerCostUtil: the AE power a grid pays to move resources, drawn from the
// grid's energy service: one AE for each visible unit moved (an item, or a bucket of fluid).
package com.moakiee.ae2lt.logic.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

public final class PowerCostUtil {
    private PowerCostUtil() {}

    /** How much of amount the grid's power pays for. */
    public static long maxAffordable(IGrid grid, AEKey key, long amount) {
        if (grid == null || amount <= 0L) return 0L;
        double cost = cost(key, amount);
        double drawn = grid.getEnergyService().extractAEPower(cost, Actionable.SIMULATE, PowerMultiplier.ONE);
        return drawn >= cost ? amount : (long) Math.floor(drawn * key.getType().getAmountPerUnit());
    }

    /** Charges the grid for moving amount. */
    public static void consume(IGrid grid, AEKey key, long amount) {
        if (grid == null || amount <= 0L) return;
        grid.getEnergyService().extractAEPower(cost(key, amount), Actionable.MODULATE, PowerMultiplier.ONE);
    }

    private static double cost(AEKey key, long amount) {
        return (double) amount / key.getType().getAmountPerUnit();
    }
}

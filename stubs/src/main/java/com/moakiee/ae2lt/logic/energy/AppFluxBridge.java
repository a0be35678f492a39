// Stand-in for AE2LT's AppFluxBridge: the optional bridge to Applied Flux's FE key, induction card
// and energy handlers. Applied Flux is not a loaded mod in this host, so the bridge reports it
// absent: no FE key, no induction card, no energy handlers.
package com.moakiee.ae2lt.logic.energy;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;

public final class AppFluxBridge {
    /** Null while Applied Flux is absent. */
    public static final AEKey FE_KEY = null;
    /** FE moved to one energy target per export pass. */
    public static final long TRANSFER_RATE = Integer.MAX_VALUE;

    private AppFluxBridge() {}

    public static boolean canUseEnergyHandler() {
        return FE_KEY != null;
    }

    /** Null while Applied Flux is absent. */
    public static Item getInductionCard() {
        return null;
    }

    public static boolean isInductionCard(Item item) {
        return item != null && item == getInductionCard();
    }

    /** The cached energy capability at pos; none while Applied Flux is absent. */
    public static Object createCapCache(ServerLevel level, BlockPos pos, Supplier<IGrid> grid) {
        return null;
    }

    /** The energy target behind a capability cache, toward side; null without one. */
    public static TargetAccess resolveEnergyTarget(Object capCache, Direction side) {
        return null;
    }
}

// Stand-in for AE2LT's AppFluxBridge: the optional bridge to Applied Flux's FE key, induction card
// and energy handlers, answered from the loaded Applied Flux: its FE key, its induction card, and
// a neighbour's energy storage as the target FE is sent into.
package com.moakiee.ae2lt.logic.energy;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import com.glodblock.github.appflux.AppFluxStandIn;
import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class AppFluxBridge {
    /** Applied Flux's key of FE. */
    public static final AEKey FE_KEY = FluxKey.of(EnergyType.FE);
    /** FE moved to one energy target per export pass. */
    public static final long TRANSFER_RATE = Integer.MAX_VALUE;

    private AppFluxBridge() {}

    public static boolean canUseEnergyHandler() {
        return FE_KEY != null;
    }

    /** Applied Flux's induction card. */
    public static Item getInductionCard() {
        return AppFluxStandIn.INDUCTION_CARD.get();
    }

    public static boolean isInductionCard(Item item) {
        return item != null && item == getInductionCard();
    }

    private record CapCache(ServerLevel level, BlockPos pos) {}

    /** The energy capabilities around pos, in level. */
    public static Object createCapCache(ServerLevel level, BlockPos pos, Supplier<IGrid> grid) {
        return new CapCache(level, pos);
    }

    /**
     * The energy target behind a capability cache, toward side: the energy storage of the block
     * next to the cache's position on that side, reached through its face turned back to it; null
     * without one.
     */
    public static TargetAccess resolveEnergyTarget(Object capCache, Direction side) {
        if (!(capCache instanceof CapCache cache)) return null;
        IEnergyStorage storage = cache.level().getCapability(Capabilities.EnergyStorage.BLOCK,
                cache.pos().relative(side), side.getOpposite());
        if (storage == null) return null;
        return new TargetAccess() {
            @Override
            public long simulateReceive(long amount) {
                return storage.receiveEnergy((int) Math.min(amount, Integer.MAX_VALUE), true);
            }

            @Override
            public long receive(long amount) {
                return storage.receiveEnergy((int) Math.min(amount, Integer.MAX_VALUE), false);
            }
        };
    }
}

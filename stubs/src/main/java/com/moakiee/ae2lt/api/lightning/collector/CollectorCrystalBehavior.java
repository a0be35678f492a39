// Stand-in for AE2LT's CollectorCrystalBehavior: what a crystal installed in a lightning collector
// does to the output preview and to itself when the collector captures a strike.
package com.moakiee.ae2lt.api.lightning.collector;

import java.util.function.Supplier;

import com.moakiee.ae2lt.api.lightning.LightningTier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface CollectorCrystalBehavior {
    /** The range of lightning a capture yields, from min to max inclusive. */
    record OutputRange(long min, long max) {}

    /**
     * One capture: where it happened, whether the strike came from natural weather, how much
     * lightning the network actually accepted, and the stack currently in the crystal slot.
     */
    record Capture(ServerLevel level, BlockPos collectorPos, boolean naturalWeather, long insertedAmount,
            Supplier<ItemStack> installedCrystal) {}

    OutputRange preview(ItemStack crystal, LightningTier tier, OutputRange base);

    /** Returns the stack that replaces the installed crystal; the original when nothing changes. */
    ItemStack onCaptured(Capture context, ItemStack original);
}

package dev.miveza.binding;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Binds a blank crystal to the mineral ring around a collector and cultivates bound and perfect
 * crystals with strikes. Both return the same stack instance when nothing changed.
 */
public final class CrystalBinding {
    private CrystalBinding() {
    }

    /** Binding with no separate slot to re-check: the blank itself is the installed crystal. */
    public static ItemStack bindStructure(ServerLevel level, BlockPos center, ItemStack blank, boolean natural) {
        return bindStructure(level, center, blank, natural, () -> blank);
    }

    /**
     * Consumes the ring of 24 blocks around the centre (the 5x5 at its height, centre excluded)
     * when they all resolve to one mineral and returns a bound crystal for it; otherwise the same
     * blank instance. installed gives the crystal currently in the slot.
     */
    public static ItemStack bindStructure(ServerLevel level, BlockPos center, ItemStack blank, boolean natural,
                                          Supplier<ItemStack> installed) {
        throw new UnsupportedOperationException("Crystals, the single simulation chamber and their data work");
    }

    /** Posts BeforeCultivation and adds one strike; the same instance when nothing changed. */
    public static ItemStack cultivate(ServerLevel level, BlockPos pos, ItemStack crystal, boolean natural) {
        throw new UnsupportedOperationException("Crystals, the single simulation chamber and their data work");
    }
}

package dev.miveza.binding;

import dev.miveza.ModContent;
import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.api.ResolvedMineral;
import dev.miveza.api.SimulationEvents;
import dev.miveza.data.MineralSimulationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;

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
        if (!blank.is(ModContent.BLANK.get())) return blank;
        List<BlockPos> ring = new ArrayList<>(24);
        ResolvedMineral mineral = null;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (x == 0 && z == 0) continue;
                BlockPos pos = center.offset(x, 0, z);
                Optional<ResolvedMineral> found = MineralSimulationData.resolveBinding(level, level.getBlockState(pos)).mineral();
                // Every block must resolve, and all to the same mineral profile.
                if (found.isEmpty() || mineral != null && !mineral.profile().equals(found.get().profile())) return blank;
                if (mineral == null) mineral = found.get();
                ring.add(pos);
            }
        }
        // The ring is consumed only while the blank is still the installed crystal.
        if (installed.get() != blank) return blank;
        if (mineral.consumes()) {
            for (BlockPos pos : ring) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        }
        return CrystalDataAccess.bound(new CrystalData(mineral.profile(), Optional.empty(), 0, 1));
    }

    /** Posts BeforeCultivation and adds one strike; the same instance when nothing changed. */
    public static ItemStack cultivate(ServerLevel level, BlockPos pos, ItemStack crystal, boolean natural) {
        Optional<CrystalData> data = CrystalDataAccess.read(crystal);
        if (data.isEmpty()) return crystal;
        if (NeoForge.EVENT_BUS.post(new SimulationEvents.BeforeCultivation(level, pos, data.get(), natural)).isCanceled()) {
            return crystal;
        }
        CrystalData current = data.get();
        // A count already at the maximum stays there, and then nothing changes.
        if (current.strikes() == Integer.MAX_VALUE) return crystal;
        ItemStack result = crystal.copy();
        result.set(ModContent.CRYSTAL_DATA.get(), new CrystalData(current.profile(), current.entityType(),
                current.strikes() + 1, current.grade()));
        return result;
    }
}

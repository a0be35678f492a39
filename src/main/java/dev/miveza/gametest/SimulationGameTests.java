package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.StorageCells;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.machine.SimulationChamberBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;

/** The single chamber fixture of the game tests. */
public final class SimulationGameTests {
    private SimulationGameTests() {}

    /**
     * A chamber at (14, 2, 5) with a full FE buffer, on a grid powered by a creative cell below it
     * and a drive below that holding 100000 HV.
     */
    public static SimulationChamberBlockEntity capacityMachine(GameTestHelper h) {
        BlockPos pos = new BlockPos(14, 2, 5);
        h.setBlock(pos, ModContent.CHAMBER.get());
        h.setBlock(pos.below(), AEBlocks.CREATIVE_ENERGY_CELL.block());
        h.setBlock(pos.below(2), AEBlocks.DRIVE.block());
        ItemStack cell = new ItemStack(ModItems.INFINITE_STORAGE_CELL.get());
        var storage = StorageCells.getCellInventory(cell, () -> {});
        storage.insert(LightningKey.HIGH_VOLTAGE, 100_000, Actionable.MODULATE, IActionSource.empty());
        storage.persist();
        ((DriveBlockEntity) h.getBlockEntity(pos.below(2))).getInternalInventory().setItemDirect(0, cell);
        var machine = (SimulationChamberBlockEntity) h.getBlockEntity(pos);
        machine.energy().receiveEnergy(machine.energy().getMaxEnergyStored(), false);
        return machine;
    }
}

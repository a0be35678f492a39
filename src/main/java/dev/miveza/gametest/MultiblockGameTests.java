/*
 * Sets up chambers for game tests. build places a controller facing NORTH, fills every other cell
 * from the auto-construction plan for that size, then checks the structure and fails the test if
 * it did not form. powered calls build at a fixed spot, fills the controller's FE buffer, and puts
 * a creative energy cell north of the controller with a drive north of that. The drive holds a
 * storage cell loaded with 1000 of each lightning voltage.
 */
package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.StorageCells;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.SimulationAutoConstruction;
import dev.miveza.multiblock.SimulationControllerBlock;
import dev.miveza.multiblock.SimulationControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;

/** Chamber fixtures shared by the game tests. */
public final class MultiblockGameTests {
    private MultiblockGameTests() {}

    /** A formed chamber facing NORTH with its controller at min + ((size - 1) / 2, 0, 0). */
    public static SimulationControllerBlockEntity build(GameTestHelper h, BlockPos min, int size) {
        // Centres the controller on the x axis: size 5 gives (5 - 1) / 2 = 2, the middle of
        // columns 0 to 4; size 4 gives 1.
        BlockPos pos = min.offset((size - 1) / 2, 0, 0);
        h.getLevel().setBlockAndUpdate(pos, MultiblockContent.CONTROLLER.get().defaultBlockState()
                .setValue(SimulationControllerBlock.FACING, Direction.NORTH));
        SimulationControllerBlockEntity host = (SimulationControllerBlockEntity) h.getLevel().getBlockEntity(pos);
        SimulationAutoConstruction.plan(host, size).cells().forEach((cell, state) -> {
            // The controller's own cell is skipped so the block entity placed above is not
            // replaced.
            if (!cell.equals(pos)) h.getLevel().setBlockAndUpdate(cell, state);
        });
        // The structure is checked only once every planned cell is placed; checked earlier, it
        // would see an unfinished chamber.
        host.checkStructure();
        h.assertTrue(host.structure() != null, "chamber fixture forms: " + host.error());
        return host;
    }

    /**
     * A formed chamber at (2, 1, 2) with a full FE buffer, on a grid powered by a creative cell in
     * front of the controller and a drive in front of that holding 1000 HV and 1000 EHV.
     */
    public static SimulationControllerBlockEntity powered(GameTestHelper h, int size) {
        SimulationControllerBlockEntity host = build(h, h.absolutePos(new BlockPos(2, 1, 2)), size);
        host.energy().receiveEnergy(host.energy().getMaxEnergyStored(), false);
        BlockPos power = host.getBlockPos().north();
        h.getLevel().setBlockAndUpdate(power, AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        h.getLevel().setBlockAndUpdate(power.north(), AEBlocks.DRIVE.block().defaultBlockState());
        DriveBlockEntity drive = (DriveBlockEntity) h.getLevel().getBlockEntity(power.north());
        ItemStack cell = new ItemStack(ModItems.INFINITE_STORAGE_CELL.get());
        var storage = StorageCells.getCellInventory(cell, drive::saveChanges);
        storage.insert(LightningKey.HIGH_VOLTAGE, 1000, Actionable.MODULATE, IActionSource.empty());
        storage.insert(LightningKey.EXTREME_HIGH_VOLTAGE, 1000, Actionable.MODULATE, IActionSource.empty());
        // The inserted amounts are written into the cell stack before it goes into the drive's
        // first slot.
        storage.persist();
        drive.getInternalInventory().setItemDirect(0, cell);
        return host;
    }
}

package dev.miveza.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;
import com.moakiee.ae2lt.blockentity.OverloadDeviceWorkbenchBlockEntity;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The coil's jobs (issue 9): the FE store, modules and settings run first-commit game tests; the
 * workbench tests of UpstreamApiGameTests and AppliedFluxEnergyGameTests wait for other issues'
 * stand-ins, so the workbench charge and the wrench go through the mod's own code here.
 */
class CoilJobsTest {
    @ParameterizedTest
    @CsvSource({
            "ExpandedCapacityGameTests, fortyBillionCoilFeRoundTripsThroughRealItemCodec",
            "SimulationConfigurationGameTests, coilCapacityReductionAndModuleRemovalKeepPaidEnergy",
            "SimulationConfigurationGameTests, configuredCoilEffectsKeepPlayersSavedSelections",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }

    @Test
    void theWrenchModuleAndItsSwitchMakeTheCoilAFrameTool() {
        HostLoader.start();
        ItemStack coil = ModContent.COIL.toStack();
        assertFalse(CoilWrench.active(coil));
        CoilModules.install(coil, ModContent.COIL_UPGRADES.get(CoilModuleItem.Type.WRENCH).toStack());
        assertTrue(CoilWrench.active(coil) && CoilConfiguration.apply(coil, 5, 0) && !CoilWrench.active(coil));
    }

    @Test
    void workbenchChargesTheCoilFromTheNetworksFe() {
        HostLoader host = HostLoader.start();
        ServerLevel level = host.server().overworld();
        BlockPos pos = new BlockPos(-4096, 64, 4096);
        level.setBlockAndUpdate(pos, ModBlocks.OVERLOAD_DEVICE_WORKBENCH.get().defaultBlockState());
        host.tick(1);
        var bench = (OverloadDeviceWorkbenchBlockEntity) level.getBlockEntity(pos);
        AEKey fe = FluxKey.of(EnergyType.FE);
        long[] cell = {5_000L};
        bench.getGrid().getStorageService().addGlobalStorageProvider(mounts -> mounts.mount(new MEStorage() {
            @Override
            public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
                long drawn = fe.equals(what) ? Math.min(amount, cell[0]) : 0L;
                if (mode == Actionable.MODULATE) cell[0] -= drawn;
                return drawn;
            }
        }));
        ItemStack coil = ModContent.COIL.toStack();
        CoilModules.setCore(coil, ModItems.ULTIMATE_OVERLOAD_CORE.toStack());
        CoilModules.install(coil, ModItems.ENERGY_MODULE_T3.toStack());
        bench.getDeviceInventory().setItemDirect(0, coil);
        host.tick(2);
        assertEquals(5_000L, CoilEnergy.read(bench.getDeviceInventory().getStackInSlot(0)));
        assertEquals(0L, cell[0]);
        assertEquals(CoilEnergy.INSTANCE, com.moakiee.ae2lt.blockentity.workbench.DeviceWorkbenchAdapters.get(coil).orElseThrow().energyBuffer());
    }
}

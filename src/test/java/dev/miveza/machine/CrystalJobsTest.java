package dev.miveza.machine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import com.moakiee.ae2lt.blockentity.LightningCollectorBlockEntity;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs, for each crystal and single-chamber job, the first commit's own game tests of it. */
class CrystalJobsTest {
    @ParameterizedTest
    @CsvSource({
            "UpstreamApiGameTests, partialCaptureCultivatesOnceAndCompletionSeesInstalledResult",
            "UpstreamApiGameTests, allSimulationCrystalsUseRegisteredBehavior",
            "UpstreamApiGameTests, coilUsesPublicAdapterOnlyWhenAvailable",
            "UpstreamApiGameTests, unpaidRefundSurvivesSaveAndRetriesExactlyOnce",
            "MekanismMineralGameTests, fluoriteBindsAndProducesGemsOrNaturalOre",
            "MekanismMineralGameTests, datapackRuleOverridesBuiltInFluoriteAtDefaultPriority",
            "SimulationConfigurationGameTests, loweredMatrixLimitRestrictsEffectAndPreservesItems",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }

    /** A blank crystal in a powered collector over a ring of 24 fluorite blocks is bound by a strike. */
    @Test
    void blankCrystalInACollectorBindsTheRing() {
        MinecraftServer server = HostLoader.start().server();
        ServerLevel level = server.overworld();
        BlockPos center = new BlockPos(-600, 70, 600);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            level.setBlockAndUpdate(center.offset(x, 0, z), (x == 0 && z == 0 ? ModBlocks.LIGHTNING_COLLECTOR.get()
                    : BuiltInRegistries.BLOCK.get(ResourceLocation.parse("mekanism:block_fluorite"))).defaultBlockState());
        }
        level.setBlockAndUpdate(center.below(), AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        level.setBlockAndUpdate(center.below(2), AEBlocks.DRIVE.block().defaultBlockState());
        ((DriveBlockEntity) level.getBlockEntity(center.below(2))).getInternalInventory()
                .setItemDirect(0, new ItemStack(ModItems.BULK_LIGHTNING_STORAGE_COMPONENT.get()));
        for (int tick = 0; tick < 5; tick++) server.tickServer(() -> true);
        var collector = (LightningCollectorBlockEntity) level.getBlockEntity(center);
        collector.getInventory().setStackInSlot(0, new ItemStack(ModContent.BLANK.get()));
        assertTrue(collector.captureLightning(true));
        assertTrue(collector.getInstalledCrystal().is(ModContent.BOUND.get()) && level.getBlockState(center.east()).isAir());
    }
}

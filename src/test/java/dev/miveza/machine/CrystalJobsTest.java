/*
 * Runs the crystal and single-chamber game tests named in a CSV, plus two scenarios of its own.
 * One binds a blank crystal by a lightning strike in a powered collector. The other runs a chamber
 * beside a chest, checking ejection, an output whose range is reversed, and a mob profile merging
 * shared and per-entity outputs.
 */
package dev.miveza.machine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import com.moakiee.ae2lt.blockentity.LightningCollectorBlockEntity;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.data.SimulationData;
import dev.miveza.data.SimulationResolvers;
import dev.miveza.gametest.SimulationGameTests;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs, for each crystal and single-chamber job, the first commit's own game tests of it. */
public class CrystalJobsTest {
    /**
     * Each row names a class under dev.miveza.gametest and one test method in it.
     */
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
        // A 5×5 square: the collector at its centre and fluorite on the other 24 blocks.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            level.setBlockAndUpdate(center.offset(x, 0, z), (x == 0 && z == 0 ? ModBlocks.LIGHTNING_COLLECTOR.get()
                    : BuiltInRegistries.BLOCK.get(ResourceLocation.parse("mekanism:block_fluorite"))).defaultBlockState());
        }
        // The creative cell below the collector and a drive below that, holding a lightning
        // storage component in slot 0, give the collector a powered grid with storage.
        level.setBlockAndUpdate(center.below(), AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        level.setBlockAndUpdate(center.below(2), AEBlocks.DRIVE.block().defaultBlockState());
        ((DriveBlockEntity) level.getBlockEntity(center.below(2))).getInternalInventory()
                .setItemDirect(0, new ItemStack(ModItems.BULK_LIGHTNING_STORAGE_COMPONENT.get()));
        // Five server ticks let the placed blocks set up before the collector is used.
        for (int tick = 0; tick < 5; tick++) server.tickServer(() -> true);
        var collector = (LightningCollectorBlockEntity) level.getBlockEntity(center);
        collector.getInventory().setStackInSlot(0, new ItemStack(ModContent.BLANK.get()));
        // captureLightning(true) must report a capture. The crystal must then be bound and the
        // fluorite east of the centre gone.
        assertTrue(collector.captureLightning(true));
        assertTrue(collector.getInstalledCrystal().is(ModContent.BOUND.get()) && level.getBlockState(center.east()).isAir());
    }

    /** A single chamber ejects 64 items a cycle, and then its batches' products, into a chest beside it. */
    @Test
    void productsGoToTheChestBeside() {
        GameTestRunner.run(HostLoader.start().server(), CrystalJobsTest.class, "eject");
    }

    @GameTest(timeoutTicks = 90)
    public static void eject(GameTestHelper h) {
        // Builds the chamber through the shared fixture, with a chest on its east side as the only
        // neighbouring inventory.
        var chamber = SimulationGameTests.capacityMachine(h);
        h.getLevel().setBlockAndUpdate(chamber.getBlockPos().east(), Blocks.CHEST.defaultBlockState());
        var chest = (ChestBlockEntity) h.getLevel().getBlockEntity(chamber.getBlockPos().east());
        // All checks run at tick 80, inside the 90-tick timeout.
        h.runAtTickTime(80, () -> {
            chamber.inventory().setStackInSlot(4, new ItemStack(Items.RAW_IRON, 99));
            chamber.inventory().setStackInSlot(0, CrystalDataAccess.perfect(new CrystalData(ModContent.id("iron"), Optional.empty(), 0, 1)));
            chamber.tick();
            // One tick moves a single 64-item cycle: 99 raw iron in slot 4 leaves 99 − 64 = 35,
            // and chest slot 0 holds 64.
            h.assertTrue(chest.getItem(0).getCount() == 64 && chamber.inventory().getStackInSlot(4).getCount() == 35, "64 a cycle");
            // 250 more ticks use up the remaining 35 raw iron. Products land in chest slot 1,
            // since slot 0 already holds the raw iron.
            for (int tick = 0; tick < 250; tick++) chamber.tick();
            h.assertTrue(chest.getItem(1).getCount() > 35 && chamber.inventory().getStackInSlot(4).isEmpty(), "products in the chest");
            // A profile output whose max is below its min is left out instead of failing the roll.
            var slip = new SimulationResolvers.Production(List.of(new SimulationData.Output(ResourceLocation.parse("minecraft:raw_iron"), 2, 1)), 1, 0L, 0L);
            h.assertTrue(slip.roll(h.getLevel(), chamber.getBlockPos(), new CrystalData(ModContent.id("iron"), Optional.empty(), 0, 1), "single").isEmpty(), "max below min");
            // A mob profile's shared outputs apply beside those for the crystal's entity type.
            new SimulationData().reload((folder, filter) -> Map.of(ModContent.id(folder + "/mob.json"), new Resource("{\"kind\": \"mob\", \"icon\": "
                    + "\"minecraft:bone\", \"outputs\": [{\"item\": \"minecraft:bone\"}], \"entities\": {\"minecraft:zombie\": [{\"item\": \"minecraft:rotten_flesh\"}]}}")));
            var mob = SimulationResolvers.production(h.getLevel(), new CrystalData(ModContent.id("mob"), Optional.of(ResourceLocation.parse("minecraft:zombie")), 0, 1));
            // The real resource manager's data is reloaded before the assertion, so a failed check
            // does not leave the test profile loaded.
            new SimulationData().reload(h.getLevel().getServer().getResourceManager());
            // Two outputs: the shared bone plus the zombie's rotten flesh.
            h.assertTrue(mob.orElseThrow().outputs().size() == 2, "shared and entity outputs");
            h.succeed();
        });
    }
}

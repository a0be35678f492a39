package dev.miveza.multiblock;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKeyType;
import appeng.helpers.externalstorage.GenericStackInv;

import dev.miveza.ModContent;
import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.gametest.MultiblockGameTests;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs, for each job of the simulation chamber, one of the first commit's own game tests: the
 * shell forms and takes modules, the ownership index and frame clicks, spawn protection, the
 * menu's size and build, the policy's costs and durations, and a primordial batch run to its ore;
 * and the construction projection's planned cells, of the chamber and of the instruments; and the
 * export of a batch's products through the shell's interface.
 */
public class ChamberJobsTest {
    @ParameterizedTest
    @CsvSource({
            "ChamberAutoConstructionGameTests, emptyUpgradeFloorFormsThenAcceptsAndRemovesManualUpgrades",
            "ChamberAutoConstructionGameTests, changedOwnershipInvalidatesAnAlreadyPreparedPlan",
            "FrameMenuAccessGameTests, largestChamberFarCornerClickOpensAndStaysValid",
            "StructureSpawnProtectionGameTests, idleSimulationChamberPreventsNaturalMobsOfEveryCategory",
            "ChamberAutoConstructionGameTests, menuBuildUsesSelectedSizeAndRejectsClosedMenu",
            "SimulationConfigurationGameTests, multiblockFeeAndTimePercentagesApplyWithoutChangingLoot",
            "PrimordialModuleGameTests, primordialStartedBatchSurvivesRemovalAndRestartWithoutRepricing",
            "PrimordialModuleGameTests, primordialOldConstructorsAndBatchTagsRemainCompatible",
            "ConstructionProjectionGameTests, chamberPreviewShowsExactShellForEverySizeAndFacing",
            "ConstructionProjectionGameTests, everyInstrumentProjectsOnlyItsPhysicalConstructionFootprint",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }

    /** A batch's products leave the chamber through its shell's overloaded interface into grid storage. */
    @Test
    void productsGoToGridStorage() {
        GameTestRunner.run(HostLoader.start().server(), ChamberJobsTest.class, "export");
    }

    @GameTest(timeoutTicks = 90)
    public static void export(GameTestHelper h) {
        var chamber = MultiblockGameTests.powered(h, 3);
        h.getLevel().setBlockAndUpdate(chamber.structure().min().south(),
                BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ae2lt:overloaded_interface")).defaultBlockState());
        var storage = new GenericStackInv(Set.of(AEKeyType.items()), null, GenericStackInv.Mode.STORAGE, 1);
        h.runAtTickTime(80, () -> {
            chamber.getMainNode().getGrid().getStorageService().addGlobalStorageProvider(mounts -> mounts.mount(storage));
            chamber.crystals().setStackInSlot(0, CrystalDataAccess.perfect(new CrystalData(ModContent.id("iron"), Optional.empty(), 0, 1)));
            for (int tick = 0; tick < 200; tick++) chamber.tick();
            h.assertTrue(AEItemKey.of(Items.RAW_IRON).equals(storage.getKey(0)) && chamber.outputs().prototype(0).isEmpty(),
                    "raw iron in grid storage");
            h.succeed();
        });
    }
}

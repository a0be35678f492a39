package dev.miveza.multiblock;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs, for each job of the simulation chamber (issue 7), one of the first commit's own game tests:
 * the shell forms and takes modules, the ownership index and frame clicks, spawn protection, the
 * menu's size and build, the policy's costs and durations, and a primordial batch run to its ore;
 * and the construction projection's planned cells, of the chamber and of the instruments (issue 11).
 */
class ChamberJobsTest {
    @ParameterizedTest
    @CsvSource({
            "ChamberAutoConstructionGameTests, emptyUpgradeFloorFormsThenAcceptsAndRemovesManualUpgrades",
            "ChamberAutoConstructionGameTests, changedOwnershipInvalidatesAnAlreadyPreparedPlan",
            "FrameMenuAccessGameTests, largestChamberFarCornerClickOpensAndStaysValid",
            "StructureSpawnProtectionGameTests, idleSimulationChamberPreventsNaturalMobsOfEveryCategory",
            "ChamberAutoConstructionGameTests, menuBuildUsesSelectedSizeAndRejectsClosedMenu",
            "SimulationConfigurationGameTests, multiblockFeeAndTimePercentagesApplyWithoutChangingLoot",
            "PrimordialModuleGameTests, primordialStartedBatchSurvivesRemovalAndRestartWithoutRepricing",
            "ConstructionProjectionGameTests, chamberPreviewShowsExactShellForEverySizeAndFacing",
            "ConstructionProjectionGameTests, everyInstrumentProjectsOnlyItsPhysicalConstructionFootprint",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }
}

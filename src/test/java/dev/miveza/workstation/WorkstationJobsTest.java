/*
 * Runs thirteen workstation game tests, spread over eight holder classes, as JUnit cases. Each row
 * names a holder class in dev.miveza.gametest and a method; gametest resolves the holder and hands
 * it to GameTestRunner with the server from HostLoader.start(), so a row passes or fails as that
 * game test does.
 */
package dev.miveza.workstation;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs, for each job of the high-energy workstation, the first commit's own game tests of it. */
class WorkstationJobsTest {
    /**
     * Rows from the same holder need not be adjacent; each row is resolved and run as its own
     * invocation.
     */
    @ParameterizedTest
    @CsvSource({
            "WorkstationGameTests, exactSevenCubeAndInteriorMustStayClear",
            "WorkstationGameTests, thresholdIsStrictAndReceiptNeverAddsBeamPowers",
            "WorkstationGameTests, twoValidTicksRun1024AndIgnoreAllOriginalFees",
            "TranscendentCrystalGameTests, twoStrongTicksConvert256ToFour",
            "RetiredWorkstationPartsGameTests, removedWorkstationPartsHaveNoItemOrBlockRegistryEntry",
            "WorkstationGameTests, automationCannotExtractInputOrInsertOutput",
            "WorkstationGameTests, removingControllerInsideAdjacentInsertCannotExportPackedResourcesTwice",
            "WorkstationOutputGameTests, oneTickFillsVanillaChestAndRetainsExactOverflow",
            "WorkstationOutputGameTests, oneTickExportsNineMillionItemsAndFullTankThroughAeStorage",
            "WorkstationMenuGameTests, bulkCursorMovesExactLegalStacksWithoutCreatingResources",
            "WorkstationMenuAnchorGameTests, formedSnapshotCachesOnlyItsFramesAndPort",
            "WorkstationConfigurationGameTests, configuredStrictGateParallelAndCycleCommitOnlyAtThirdTick",
            "StructurePreviewGameTests, everyPreviewFormsAndMatchesActualConstructionPlans",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        // The holder name is prefixed with dev.miveza.gametest, so every listed class must sit
        // directly in that package or the row fails with ClassNotFoundException.
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }
}

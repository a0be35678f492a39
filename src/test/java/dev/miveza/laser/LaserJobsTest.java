/*
 * Runs one laser game test for each CSV row. The row's first column is a simple class name under
 * dev.miveza.gametest and its second is a test method in it; GameTestRunner runs only that method
 * on the loader's server. A misspelt class fails at Class.forName with ClassNotFoundException
 * before anything runs.
 */
package dev.miveza.laser;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs, for each laser job, one of the first commit's own game tests. */
class LaserJobsTest {
    /**
     * Each row becomes its own JUnit case. The same holder can appear more than once with
     * different methods.
     */
    @ParameterizedTest
    @CsvSource({
            "LaserMachineGameTests, emitterRequiresCentralSource",
            "FrameMenuAccessGameTests, allSevenLaserFrameClicksOpenTheirOwner",
            "LaserRuntimeGameTests, stoppedEmitterDoesNotPayOrRetainBeam",
            "LaserDeflectorMultiInputGameTests, twoSourcesThroughDifferentInputPortsConserveTotalOutput",
            "LaserParticleEmissionGameTests, positiveProductionSettlesTheExactBatchImmediately",
            "LaserParticleRoutingGameTests, particlesEnterSoleEastPort",
            "TranscendentFuelGameTests, crystalPaysOneItemForOneHundredEffectiveParticleTicks",
            "LaserExplosionGameTests, blastUsesOpticalCenterAndSphereAndHonorsProtectionOnce",
            "LaserCoreAndLightGameTests, sharedLightLeasesSurviveSaveAndReleaseIndependently",
            "LaserConstraintFieldGameTests, formedIdleConstraintPreventsOnlyInteriorNaturalSpawning",
            "LaserCoreAndLightGameTests, coreMenuContainsOnlyTheLaserEnergyReadout",
            "LaserAutoConstructionGameTests, allEightDevicesBuildInAllSixFacings",
            "LaserRuntimeGameTests, completeDemoActuallyGeneratesParticlesAndEnergy",
            "LaserDeflectorMultiInputGameTests, aTargetCallbackRemovingOneSourceReducesTheRemainingOutputAndAcceptedLease",
            "LaserTargetLifecycleGameTests, switchingSourceOffRevokesTheAcceptedTargetExactlyOnce",
            "AutomaticConstructionGameTests, activeAeSuppliesOnlyBackpackShortfall",
            "LaserManufacturingRecipeGameTests, everyLaserAssemblyRequiresEachFullMaterialCount",
            "LaserSegmentGameTests, focusTestsTheBoxAtItsNearestAxialSlice",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        // The holder's package is fixed here, so every row must name a class in
        // dev.miveza.gametest.
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }
}

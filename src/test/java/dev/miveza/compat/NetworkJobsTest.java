package dev.miveza.compat;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs, for each job of issue 14, one of the first commit's own game tests: a frequency card binds
 * every laser kind (not the core) and its memory-card export and import, both chambers drawing HV
 * over the frequency, the offline device list across a chunk unload, a laser, a chamber and a
 * multiblock charging from a real Applied Flux FE cell, a laser's refund surviving its drop, and the
 * six-port matrix.
 */
class NetworkJobsTest {
    @ParameterizedTest
    @CsvSource({
            "InstrumentNetworkGameTests, everyLaserKindHasPersistentNativeCardBinding",
            "InstrumentNetworkGameTests, bothSimulationChambersUseTheOverloadedFrequencyNetwork",
            "InstrumentNetworkGameTests, unloadedInstrumentsRemainInTheOfflineFrequencyDeviceList",
            "AppliedFluxEnergyGameTests, laserUsesOnlyFeAvailableInRealCell",
            "AppliedFluxEnergyGameTests, chamberChargesExactFeFromRealCell",
            "AppliedFluxEnergyGameTests, multiblockUsesOnlyFeAvailableInRealCell",
            "AppliedFluxEnergyGameTests, destroyedLaserRecoversOnlyNetworkRefundBeforeFormation",
            "SixPortMatrixGameTests, allFourRingsBuildAndTransmitInEveryDirection",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }
}

package dev.miveza.tool;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The coil's jobs (issue 9): the FE store, modules, settings and the charge from a grid's FE run first-commit game tests. */
class CoilJobsTest {
    @ParameterizedTest
    @CsvSource({
            "ExpandedCapacityGameTests, fortyBillionCoilFeRoundTripsThroughRealItemCodec",
            "SimulationConfigurationGameTests, coilCapacityReductionAndModuleRemovalKeepPaidEnergy",
            "SimulationConfigurationGameTests, configuredCoilEffectsKeepPlayersSavedSelections",
            "AppliedFluxEnergyGameTests, coilUsesOnlyFeAvailableInRealCell",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }
}

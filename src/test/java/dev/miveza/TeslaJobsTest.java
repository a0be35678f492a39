package dev.miveza;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;
import net.neoforged.fml.loading.MixinAgent;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs, for each job of the Tesla coil's crystal batch and firmament recovery, one of the first
 * commit's own game tests; the three mixins must have applied without failure.
 */
class TeslaJobsTest {
    @ParameterizedTest
    @CsvSource({
            "TranscendentTeslaGameTests, fiveNativeTicksConsumeOneCrystalAnd500000FeFor64Ehv",
            "TranscendentTeslaGameTests, nativeInputAutomationAndMenuAcceptTranscendent",
            "TranscendentTeslaGameTests, missingCollapseMatrixNeverChargesOrConsumesCrystal",
            "TranscendentTeslaGameTests, chargedCrystalBatchSurvivesSaveAndRejectsReplacementDust",
            "FirmamentRecoveryGameTests, placedOverworldCoreProcessesOriginalRecipeWithoutStarship",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
        assertEquals(List.of(), MixinAgent.failures());
    }
}

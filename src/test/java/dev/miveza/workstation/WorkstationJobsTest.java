package dev.miveza.workstation;

import dev.miveza.gametest.RetiredWorkstationPartsGameTests;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs, for each workstation job of issue 6, one of the first commit's own game tests. */
class WorkstationJobsTest {
    @ParameterizedTest
    @CsvSource({
            "RetiredWorkstationPartsGameTests, removedWorkstationPartsHaveNoItemOrBlockRegistryEntry",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }
}

package dev.miveza.multiblock;

import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs, for each job of the simulation chamber (issue 7), one of the first commit's own game tests. */
class ChamberJobsTest {
    @ParameterizedTest
    @CsvSource({
            // The shell forms, takes and drops floor modules.
            "ChamberAutoConstructionGameTests, emptyUpgradeFloorFormsThenAcceptsAndRemovesManualUpgrades",
            // The menu picks the size and builds the shell from the player's inventory.
            "ChamberAutoConstructionGameTests, menuBuildUsesSelectedSizeAndRejectsClosedMenu",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }
}

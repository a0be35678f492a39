package dev.miveza.compat;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

import dev.miveza.gametest.AppliedFluxEnergyGameTests;
import dev.miveza.gametest.InstrumentNetworkGameTests;
import dev.miveza.gametest.LaserMachineGameTests;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserSettings;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestRunner;
import net.neoforged.fml.loading.HostLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs, for each network job, one of the first commit's own game tests: a frequency card binds
 * every laser kind (not the core) and its memory-card export and import, both chambers drawing HV
 * over the frequency, the offline device list across a chunk unload, a laser, a chamber and a
 * multiblock charging from a real Applied Flux FE cell, a laser's refund surviving its drop, and the
 * six-port matrix.
 */
public class NetworkJobsTest {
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

    /** A card-bound formed emitter refills the FE its batch paid from the controller grid's FE cell. */
    @Test
    void cardBoundEmitterDrawsGridFe() {
        GameTestRunner.run(HostLoader.start().server(), NetworkJobsTest.class, "boundEmitter");
    }

    @GameTest(timeoutTicks = 60)
    public static void boundEmitter(GameTestHelper h) throws ReflectiveOperationException {
        var pos = h.absolutePos(new BlockPos(3, 2, 3));
        var source = call(InstrumentNetworkGameTests.class, "source", h, pos);
        call(AppliedFluxEnergyGameTests.class, "installSeededCell", h, h.getLevel().getBlockEntity(pos.east()), 1, 300_000L);
        var laser = LaserMachineGameTests.build(h, pos.offset(6, 0, 6), LaserKind.EMITTER, Direction.NORTH);
        laser.energy().load(laser.energy().capacity());
        call(InstrumentNetworkGameTests.class, "useCard", h, source, laser);
        h.succeedWhen(() -> h.assertTrue(laser.energy().stored() == laser.energy().capacity()
                && laser.getMainNode().getGrid().getStorageService().getInventory().extract(FluxKey.of(EnergyType.FE),
                        1L << 40, Actionable.SIMULATE, IActionSource.empty()) == 300_000 - LaserSettings.emitterFe(), "FE"));
    }

    /** Calls a game-test fixture private to its holder. */
    private static Object call(Class<?> holder, String name, Object... args) throws ReflectiveOperationException {
        var method = Arrays.stream(holder.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}

package dev.miveza.laser;

import dev.miveza.gametest.LaserMachineGameTests;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.HostLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs, for each laser job of issue 5, one of the first commit's own game tests. */
public class LaserJobsTest {
    @ParameterizedTest
    @CsvSource({
            "LaserMachineGameTests, emitterRequiresCentralSource",
            "LaserRuntimeGameTests, stoppedEmitterDoesNotPayOrRetainBeam",
            "LaserDeflectorMultiInputGameTests, twoSourcesThroughDifferentInputPortsConserveTotalOutput",
            "LaserParticleEmissionGameTests, positiveProductionSettlesTheExactBatchImmediately",
            "LaserParticleRoutingGameTests, particlesEnterSoleEastPort",
            "TranscendentFuelGameTests, crystalPaysOneItemForOneHundredEffectiveParticleTicks",
            "LaserConfigurationGameTests, explosionEventStartsWithConfiguredSphericalRadius",
            "LaserCoreAndLightGameTests, sharedLightLeasesSurviveSaveAndReleaseIndependently",
            "LaserConstraintFieldGameTests, formedIdleConstraintPreventsOnlyInteriorNaturalSpawning",
            "LaserCoreAndLightGameTests, coreMenuContainsOnlyTheLaserEnergyReadout",
            "LaserAutoConstructionGameTests, allEightDevicesBuildInAllSixFacings",
            "LaserRuntimeGameTests, completeDemoActuallyGeneratesParticlesAndEnergy",
            "LaserDeflectorMultiInputGameTests, aTargetCallbackRemovingOneSourceReducesTheRemainingOutputAndAcceptedLease",
    })
    void gametest(String holder, String method) throws ClassNotFoundException {
        GameTestRunner.run(HostLoader.start().server(), Class.forName("dev.miveza.gametest." + holder), method);
    }

    /**
     * LaserExplosionGameTests needs player connections and particle packets, so the blast's sphere,
     * protection and bedrock run here, cleared by the joined level tick.
     */
    @Test
    void explosionClearsTheInclusiveSphereOverTicks() {
        GameTestRunner.run(HostLoader.start().server(), LaserJobsTest.class, "blast");
    }

    @GameTest
    public static void blast(GameTestHelper h) {
        var host = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(14, 12, 14)), LaserKind.RECEIVER, Direction.WEST);
        host.checkStructure();
        BlockPos center = host.center();
        for (BlockPos pos : new BlockPos[] {center.east(12), center.east(13), center.west(8)}) {
            h.getLevel().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        h.getLevel().setBlockAndUpdate(center.south(8), Blocks.BEDROCK.defaultBlockState());
        Consumer<BlockEvent.BreakEvent> protection = event -> event.setCanceled(event.getPos().equals(center.west(8)));
        NeoForge.EVENT_BUS.addListener(protection);
        LaserExplosion.trigger(host);
        h.runAfterDelay(20, () -> {
            NeoForge.EVENT_BUS.unregister(protection);
            h.assertTrue(host.explosionTriggered() && h.getLevel().getBlockState(center.east(12)).isAir()
                    && h.getLevel().getBlockState(center.east(13)).is(Blocks.STONE)
                    && h.getLevel().getBlockState(center.west(8)).is(Blocks.STONE)
                    && h.getLevel().getBlockState(center.south(8)).is(Blocks.BEDROCK), "sphere, protection and bedrock");
            h.succeed();
        });
    }
}

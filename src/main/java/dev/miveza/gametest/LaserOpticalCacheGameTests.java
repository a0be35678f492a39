/*
 * Game tests for how laser machines cache their validated structure and keep a lit beam visible
 * while later batches run. The first test checks a deflector repeatedly and expects the very same
 * structure object back, then swaps one of its frame blocks for stone and expects the machine to
 * stop being formed. The second test builds a deflector (the matrix) and an emitter and pays for
 * one batch. It then keeps a NeoForge BeforeModifier listener registered for 45 ticks, watching
 * whether the emitter's segment list is ever empty while the matrix is being processed, and
 * unregisters it in a finally block.
 */
package dev.miveza.gametest;

import dev.miveza.api.LaserEvents;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.laser.LaserStructure;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserOpticalCacheGameTests {
    @GameTest(template = "laser_empty")
    public static void unchangedDeflectorReusesValidatedStructure(final GameTestHelper h) {
        final LaserMachineBlockEntity host = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(15, 5, 15)),
                LaserKind.DEFLECTOR, Direction.NORTH);
        host.checkStructure();
        final LaserStructure validated = host.structure();
        // Ten extra checks on unchanged blocks; the identity test below fails if any of them
        // builds a new structure object, even one equal to the old one.
        for (int i = 0; i < 10; i++) host.checkStructure();
        h.assertTrue(host.structure() == validated,
                "unchanged optical geometry is not rediscovered by repeated checks");
        // Picks the first structure member whose block really is a frame; orElseThrow fails the
        // test if the structure has none.
        final BlockPos frame = host.structure().members().stream()
                .filter(p -> h.getLevel().getBlockState(p).is(LaserContent.FRAME.get()))
                .findFirst().orElseThrow();
        // setBlockAndUpdate swaps the block the way a machine would, without a player, so the next
        // check must notice the change itself.
        h.getLevel().setBlockAndUpdate(frame, Blocks.STONE.defaultBlockState());
        host.checkStructure();
        h.assertTrue(!host.formed(), "automation block replacement invalidates cached geometry");
        h.succeed();
    }

    /// Observes every BeforeModifier at the matrix and records whether the source beam was ever
    /// empty while a later batch was being processed.
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void stableDeflectorRenewalNeverPublishesEmptySourceBeam(final GameTestHelper h) {
        final LaserMachineBlockEntity matrix = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(15, 5, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        final LaserMachineBlockEntity source = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(5, 8, 15)), LaserKind.EMITTER, Direction.WEST);
        // West is set to mode 1 and east to mode 2; the same west value is applied again inside
        // the delayed step to test that an unchanged setting is a no-op for the beam.
        matrix.setSideMode(Direction.WEST, 1);
        matrix.setSideMode(Direction.EAST, 2);
        h.runAfterDelay(3L, () -> {
            source.energy().load(1_000_000L);
            LaserNetwork.processEmitter(source);
            h.assertTrue(!source.segments().isEmpty(), "first paid batch produces visible beams");
            // Reapplying unchanged controls must not erase an already lit optical path.
            matrix.setSideMode(Direction.WEST, 1);
            source.setEnabled(true);
            h.assertTrue(!source.segments().isEmpty(),
                    "reapplying unchanged controls does not stop a working optical path");
            // Single-element arrays let the event lambda change state it captured, since captured
            // locals must be effectively final.
            final boolean[] vanished = {false};
            final int[] calls = {0};
            final Consumer<LaserEvents.BeforeModifier> inspect = e -> {
                // The event bus is global, so only events for this level and this matrix position
                // are counted.
                if (e.level == h.getLevel() && e.position.equals(matrix.getBlockPos())) {
                    calls[0]++;
                    if (source.segments().isEmpty()) vanished[0] = true;
                }
            };
            NeoForge.EVENT_BUS.addListener(inspect);
            h.runAfterDelay(45L, () -> {
                try {
                    // Requiring at least two calls keeps the vanished check from passing vacuously
                    // when the listener never ran.
                    h.assertTrue(calls[0] >= 2 && !vanished[0],
                            "later paid batches retain the previous beam until the replacement is ready; callbacks="
                                    + calls[0] + " vanished=" + vanished[0]);
                    h.assertTrue(!source.segments().isEmpty(),
                            "beam remains visible across multiple native settlement ticks");
                } finally {
                    // Unregistering in finally removes the listener even when an assertion throws,
                    // so it cannot leak into later tests.
                    NeoForge.EVENT_BUS.unregister(inspect);
                    source.setEnabled(false);
                }
                h.succeed();
            });
        });
    }
}

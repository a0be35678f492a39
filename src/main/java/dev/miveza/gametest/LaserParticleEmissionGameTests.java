/*
 * Game tests for how particles are produced along an emitter, focus, core and receiver chain.
 * chain builds the four machines in a line, checks each structure and loads the emitter with
 * energy. batch runs exactly one emitter batch while a temporary BeforeModifier listener overrides
 * the output energy at the focus. Each test picks an energy amount, sometimes adds a
 * BeforeCoreEmission listener that cancels the emission or zeroes the particle count, and then
 * asserts on the core remainder, the receiver's stored particles and the emitter's particle
 * segments. The assertions fix the particle cost at 512 GFE. Every test disables the emitter in
 * finally, and the tests that store particles also reset the receiver to zero.
 */
package dev.miveza.gametest;

import dev.miveza.api.LaserEvents;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.laser.LaserSegment;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserParticleEmissionGameTests {
    /**
     * Holds the four machines of one chain so that tests and batch can reach each of them.
     */
    private record Chain(LaserMachineBlockEntity source, LaserMachineBlockEntity focus,
                         LaserMachineBlockEntity core, LaserMachineBlockEntity receiver) {}

    /**
     * Builds all four machines facing west at fixed positions along z = 10 inside the template, so
     * their relative layout is the same in every test.
     */
    private static Chain chain(final GameTestHelper h) {
        final LaserMachineBlockEntity source = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(3, 5, 10)), LaserKind.EMITTER, Direction.WEST);
        final LaserMachineBlockEntity focus = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(9, 2, 10)), LaserKind.FOCUS, Direction.WEST);
        final LaserMachineBlockEntity core = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(16, 5, 10)), LaserKind.CORE, Direction.WEST);
        final LaserMachineBlockEntity receiver = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(22, 2, 10)), LaserKind.RECEIVER, Direction.WEST);
        for (final LaserMachineBlockEntity machine : new LaserMachineBlockEntity[]{source, focus, core, receiver})
            machine.checkStructure();
        // Gives the emitter enough energy to pay for a batch; the energy that reaches the core is
        // set by the listener in batch, not by this amount.
        source.energy().load(1_000_000L);
        return new Chain(source, focus, core, receiver);
    }

    /// Runs one emitter batch with the output at the focus contact replaced by the given energy.
    private static void batch(final Chain chain, final long output) {
        // Matches on position only, so any BeforeModifier at the focus block gets its output
        // replaced for this one call.
        final Consumer<LaserEvents.BeforeModifier> boost = event -> {
            if (event.position.equals(chain.focus().getBlockPos())) event.setOutputEnergy(output);
        };
        NeoForge.EVENT_BUS.addListener(boost);
        try {
            LaserNetwork.processEmitter(chain.source());
        } finally {
            NeoForge.EVENT_BUS.unregister(boost);
        }
    }

    @GameTest(template = "laser_empty")
    public static void subParticleAccumulationCreatesNoDeliverySegment(final GameTestHelper h) {
        final Chain chain = chain(h);
        try {
            // 1 GFE is below the 512 GFE one particle costs (see the 512 GFE and 1537 GFE tests),
            // so all of it should stay in the core remainder.
            batch(chain, 1_000_000_000L);
            h.assertTrue(chain.core().coreRemainder() == 1_000_000_000L,
                    "eligible input accumulates exact FE before any particle exists");
            h.assertTrue(chain.receiver().particles().stored() == 0L,
                    "a sub-particle batch settles no stored particles");
            h.assertTrue(chain.source().segments().stream().noneMatch(LaserSegment::particle),
                    "a sub-particle batch launches no delivery animation");
        } finally {
            chain.source().setEnabled(false);
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void zeroCountCannotActivateAReceiver(final GameTestHelper h) {
        final Chain chain = chain(h);
        try {
            // Puts 1 GFE into the core before the send, so the test covers a zero count even when
            // the core already holds energy.
            chain.core().acceptCore(1_000_000_000L, Direction.EAST, h.getLevel().getGameTime());
            final LaserMachineBlockEntity delivered = LaserNetwork.sendParticles(chain.core(),
                    0L, Direction.EAST, h.getLevel().getGameTime());
            // A null return from sendParticles means no receiver was chosen for delivery.
            h.assertTrue(delivered == null && chain.receiver().currentPower() == 0L,
                    "zero particle output creates no receiver delivery lease");
            h.assertTrue(chain.receiver().particles().stored() == 0L,
                    "zero output never changes storage");
        } finally {
            chain.source().setEnabled(false);
        }
        h.succeed();
    }

    /// Cancels the core emission of a second batch; the earlier delivery must not show up
    /// again as a new particle segment.
    @GameTest(template = "laser_empty", timeoutTicks = 20)
    public static void cancelledCoreBatchCannotReusePreviousDeliveryVisuals(final GameTestHelper h) {
        final Chain chain = chain(h);
        // 512 GFE is exactly one particle's cost, which the assertion below checks as one stored
        // particle.
        batch(chain, 512_000_000_000L);
        h.assertTrue(chain.receiver().particles().stored() == 1L,
                "a first real particle is received immediately");
        // Keeps the second batch off game times that are multiples of 20. If the time mod 20 is
        // 19, a delay of 2 lands on mod 20 = 1; otherwise a delay of 1 lands on 1 to 19.
        final int delay = h.getLevel().getGameTime() % 20L == 19L ? 2 : 1;
        h.runAfterDelay(delay, () -> {
        final int[] calls = {0};
        final Consumer<LaserEvents.BeforeCoreEmission> cancel = event -> {
            if (event.position.equals(chain.core().getBlockPos())) {
                ++calls[0];
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(cancel);
        try {
            batch(chain, 512_000_000_000L);
            // Exactly one call shows the cancel listener ran for this batch, so the two checks
            // after it test real cancellation and do not pass because nothing happened.
            h.assertTrue(calls[0] == 1,
                    "the second batch actually reaches the cancellable core transaction");
            h.assertTrue(chain.receiver().particles().stored() == 1L,
                    "cancelled work creates no additional resource");
            h.assertTrue(chain.source().segments().stream().noneMatch(LaserSegment::particle),
                    "a previous live core lease cannot invent a new delivery animation");
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
            // Resets receiver storage so the particle stored by the first batch does not leak into
            // other tests.
            chain.receiver().particles().load(0L);
            chain.source().setEnabled(false);
        }
            h.succeed();
        });
    }

    @GameTest(template = "laser_empty")
    public static void extensionZeroedParticleOutputCreatesNoDeliverySegment(final GameTestHelper h) {
        final Chain chain = chain(h);
        // Instead of cancelling, this listener sets the core's particle count to zero, so the
        // emission goes ahead with nothing to deliver.
        final Consumer<LaserEvents.BeforeCoreEmission> zero = event -> {
            if (event.position.equals(chain.core().getBlockPos())) event.setParticles(0L);
        };
        NeoForge.EVENT_BUS.addListener(zero);
        try {
            // Without the listener, this 512 GFE batch would store one particle.
            batch(chain, 512_000_000_000L);
            h.assertTrue(chain.receiver().particles().stored() == 0L,
                    "extension-zeroed production creates no stored resource");
            h.assertTrue(chain.source().segments().stream().noneMatch(LaserSegment::particle),
                    "extension-zeroed production creates no launched visual");
        } finally {
            NeoForge.EVENT_BUS.unregister(zero);
            chain.source().setEnabled(false);
        }
        h.succeed();
    }

    /// A batch of 1537 GFE settles 3 particles at once, leaves 1 GFE in the Core accumulator
    /// and launches a single particle segment.
    @GameTest(template = "laser_empty")
    public static void positiveProductionSettlesTheExactBatchImmediately(final GameTestHelper h) {
        final Chain chain = chain(h);
        try {
            // 1537 GFE = 3 × 512 GFE + 1 GFE, so three particles settle and 1 GFE (1_000_000_000)
            // remains in the core.
            batch(chain, 1_537_000_000_000L);
            h.assertTrue(chain.receiver().particles().stored() == 3L
                            && chain.core().coreRemainder() == 1_000_000_000L,
                    "three particles settle immediately and the extra 1GFE remains in the core");
            h.assertTrue(chain.source().segments().stream()
                            .filter(LaserSegment::particle).count() == 1L,
                    "one positive production batch owns one bounded delivery segment");
            final LaserSegment flight = chain.source().segments().stream()
                    .filter(LaserSegment::particle).findFirst().orElseThrow();
            // The launch tick must equal the current game time because the whole batch, delivery
            // included, runs inside this one synchronous call.
            h.assertTrue(flight.particleCount() == 3L
                            && flight.launchTick() == h.getLevel().getGameTime(),
                    "the visual snapshot carries the exact committed production count and original launch timestamp");
        } finally {
            chain.receiver().particles().load(0L);
            chain.source().setEnabled(false);
        }
        h.succeed();
    }
}

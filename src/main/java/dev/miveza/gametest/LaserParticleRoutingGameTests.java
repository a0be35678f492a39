/*
 * Game tests checking that particles reach a receiver through whichever horizontal port exists,
 * whatever way its controller faces. receiver builds a north-facing receiver, puts a frame on its
 * north face and ports on the chosen sides three blocks from its centre, and asserts that it
 * forms. sideDelivery places a core six blocks out on one side and sends three particles straight
 * into it. The last test runs a full emitter chain into a receiver with west and south ports. It
 * checks that the particle segment ends at the west port, then replaces that port with a frame and
 * checks that the beam clears and no particles arrive.
 */
package dev.miveza.gametest;

import dev.miveza.api.LaserEvents;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.laser.LaserSegment;

import java.util.EnumSet;
import java.util.Set;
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
public final class LaserParticleRoutingGameTests {
    private static LaserMachineBlockEntity receiver(final GameTestHelper h, final BlockPos pos,
                                                     final Set<Direction> ports) {
        final LaserMachineBlockEntity host = LaserMachineGameTests.build(h, pos,
                LaserKind.RECEIVER, Direction.NORTH);
        // The controller stays north-facing; the north face gets a frame and only the selected sides get ports.
        h.getLevel().setBlockAndUpdate(host.center().north(3), LaserContent.FRAME.get().defaultBlockState());
        for (final Direction side : ports)
            h.getLevel().setBlockAndUpdate(host.center().relative(side, 3),
                    LaserContent.PORT.get().defaultBlockState());
        // Re-checks the structure after the block changes so that formed reflects the new faces.
        host.checkStructure();
        h.assertTrue(host.formed(),
                "selected horizontal ports form independently of the north-facing controller");
        return host;
    }

    private static void sideDelivery(final GameTestHelper h, final Direction side) {
        final LaserMachineBlockEntity receiver = receiver(h,
                h.absolutePos(new BlockPos(16, 2, 16)), EnumSet.of(side));
        // The core sits six blocks from the receiver's centre on the tested side, three blocks
        // beyond the port, and faces that side.
        final LaserMachineBlockEntity core = LaserMachineGameTests.build(h,
                receiver.center().relative(side, 6), LaserKind.CORE, side);
        core.checkStructure();
        try {
            // Deliver three particles through the selected side port.
            h.assertTrue(LaserNetwork.sendParticles(core, 3L, side.getOpposite(),
                            h.getLevel().getGameTime()) == receiver,
                    "particles enter the actual " + side + " port independently of receiver controller facing");
            h.assertTrue(receiver.particles().stored() == 3L,
                    "the side-port delivery settles the whole batch immediately");
        } finally {
            // Resets storage so the three delivered particles do not carry over to other tests.
            receiver.particles().load(0L);
        }
        h.succeed();
    }

    /**
     * Only east, west and south are tested, because receiver always puts a frame on the north
     * face.
     */
    @GameTest(template = "laser_empty")
    public static void particlesEnterSoleEastPort(final GameTestHelper h) { sideDelivery(h, Direction.EAST); }

    @GameTest(template = "laser_empty")
    public static void particlesEnterSoleWestPort(final GameTestHelper h) { sideDelivery(h, Direction.WEST); }

    @GameTest(template = "laser_empty")
    public static void particlesEnterSoleSouthPort(final GameTestHelper h) { sideDelivery(h, Direction.SOUTH); }

    /// Full visual/resource chain with two real selected ports. The segment endpoint must be the
    /// contacted west port, and replacing that block after delivery must immediately hide the old
    /// optical ray and deliver no further particles even though the south port remains.
    @GameTest(template = "laser_empty")
    public static void focusedDeliveryUsesContactedPortAndReplacingItStopsThePath(final GameTestHelper h) {
        final LaserMachineBlockEntity source = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(3, 5, 10)), LaserKind.EMITTER, Direction.WEST);
        final LaserMachineBlockEntity focus = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(9, 2, 10)), LaserKind.FOCUS, Direction.WEST);
        final LaserMachineBlockEntity core = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(16, 5, 10)), LaserKind.CORE, Direction.WEST);
        final LaserMachineBlockEntity receiver = receiver(h,
                h.absolutePos(new BlockPos(22, 2, 10)), EnumSet.of(Direction.WEST, Direction.SOUTH));
        // The receiver is left out here because the receiver helper has already checked its
        // structure.
        for (final LaserMachineBlockEntity host : new LaserMachineBlockEntity[]{source, focus, core})
            host.checkStructure();
        source.energy().load(1_000_000L);
        final Consumer<LaserEvents.BeforeModifier> boost = event -> {
            // 512 GFE at the focus is exactly one particle's cost, giving the one stored particle
            // checked below.
            if (event.position.equals(focus.getBlockPos())) event.setOutputEnergy(512_000_000_000L);
        };
        NeoForge.EVENT_BUS.addListener(boost);
        try {
            LaserNetwork.processEmitter(source);
            // The same position where receiver placed the west port (three blocks west of the
            // centre).
            final BlockPos port = receiver.center().west(3);
            final LaserSegment segment = source.segments().stream().filter(LaserSegment::particle)
                    .findFirst().orElse(null);
            // The segment end is compared with the centre point of the port block.
            h.assertTrue(segment != null && segment.end().equals(port.getCenter()),
                    "the delivery ends at the contacted west port, not the canonical north face");
            h.assertTrue(receiver.particles().stored() == 1L,
                    "the contacted side port receives its one real particle");
            // Storage is cleared before the port is removed, so the final check counts only
            // particles that arrive afterwards.
            receiver.particles().load(0L);
            h.getLevel().setBlockAndUpdate(port, LaserContent.FRAME.get().defaultBlockState());
            h.assertTrue(source.segments().isEmpty(),
                    "replacing the contacted port immediately clears the previous active optical path");
            // Re-checking the receiver and then ticking the emitter renews the upstream beam
            // against the changed geometry.
            receiver.checkStructure();
            LaserNetwork.tick(source);
            h.assertTrue(receiver.formed(), "the other selected south port keeps the receiver formed");
            h.assertTrue(source.segments().stream().noneMatch(LaserSegment::particle),
                    "a renewed upstream beam cannot retain the removed port's particle delivery");
            h.assertTrue(receiver.particles().stored() == 0L,
                    "a removed optical port receives no further particles");
        } finally {
            NeoForge.EVENT_BUS.unregister(boost);
            // Clears storage and disables the emitter even if an assertion failed partway through.
            receiver.particles().load(0L);
            source.setEnabled(false);
        }
        h.succeed();
    }
}

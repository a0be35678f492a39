/*
 * Builds laser machines in a live game-test level, drives LaserNetwork, ParticleConversion and the
 * laser demo command directly, and checks block states, energy and particle buffers and beam
 * segments. Most tests place machines through LaserMachineGameTests.build and call checkStructure
 * on each one before preloading energy, particles or fuel. Two tests add a temporary listener to
 * the NeoForge event bus that changes an event only for one machine position. The listener is
 * removed in a finally block so it cannot affect later tests on the shared bus. The last test runs
 * the demo command and inspects the built network after a delay.
 */
package dev.miveza.gametest;

import dev.miveza.api.LaserEvents;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.laser.LaserSegment;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Real block-entity/server/event integration coverage for paid laser behavior. */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserRuntimeGameTests {
    @GameTest(template = "laser_empty")
    public static void zeroOutputFocusCannotDestroyBlocks(GameTestHelper h) {
        // Positions are relative to the template and converted with absolutePos. Both machines
        // must exist before checkStructure is called on either.
        LaserMachineBlockEntity source = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(3, 5, 10)), LaserKind.EMITTER, Direction.WEST);
        LaserMachineBlockEntity focus = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(9, 2, 10)), LaserKind.FOCUS, Direction.WEST);
        source.checkStructure();
        focus.checkStructure();
        // The same 100_000 load is drained in full by one processEmitter call in
        // stoppedEmitterDoesNotPayOrRetainBeam.
        source.energy().load(100_000L);
        // The stone sits two blocks east of the focus center, and the assertion below expects it
        // to survive the pulse.
        BlockPos stone = focus.center().east(2);
        h.getLevel().setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // The consumer is held in a field of an anonymous object so that the exact instance passed
        // to addListener is the one later passed to unregister.
        var listener = new Object() {
            final java.util.function.Consumer<LaserEvents.BeforeModifier> event = e -> {
                // Matching on position zeroes only the focus's modifier output and leaves the
                // emitter's own events unchanged.
                if (e.position.equals(focus.getBlockPos())) e.setOutputEnergy(0L);
            };
        };
        NeoForge.EVENT_BUS.addListener(listener.event);
        try {
            LaserNetwork.processEmitter(source);
            h.assertTrue(h.getLevel().getBlockState(stone).is(Blocks.STONE), "a zeroed focus output performs no destruction");
        } finally { NeoForge.EVENT_BUS.unregister(listener.event); }
        source.setEnabled(false);
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void conversionRevalidatesResourcesAfterExtensionEvent(GameTestHelper h) {
        LaserMachineBlockEntity receiver = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 2, 8)), LaserKind.RECEIVER, Direction.NORTH);
        receiver.checkStructure();
        // One stored particle and two nether stars give the receiver both resources that
        // conversion needs.
        receiver.particles().load(1L);
        receiver.fuelInput().insertItem(0, new ItemStack(Items.NETHER_STAR, 2), false);
        // Load a saved state whose credit would convert the stored particle; the listener
        // drains that particle before the conversion is revalidated.
        net.minecraft.nbt.CompoundTag state = receiver.saveMachine(h.getLevel().registryAccess());
        state.putInt("FuelRemaining", 1);
        state.putInt("ParticleRemaining", 1);
        state.putString("ActiveFuel", "overload_sim:nether_star");
        state.putLong("FuelProcessingCredit", 10_239_000_000_000L);
        // The loaded credit and counters replace the receiver's state. The structure is then
        // checked again before ticking, as in conversionPaysItemAndPausesWithoutParticles.
        receiver.loadMachine(state, h.getLevel().registryAccess());
        receiver.checkStructure();
        var listener = new Object() {
            final java.util.function.Consumer<LaserEvents.BeforeParticleConversion> event = e -> {
                // Consuming the particle inside the BeforeParticleConversion event empties the
                // buffer after conversion has been decided on but before it is revalidated.
                if (e.position.equals(receiver.getBlockPos())) receiver.particles().consume(1L);
            };
        };
        NeoForge.EVENT_BUS.addListener(listener.event);
        try {
            dev.miveza.laser.ParticleConversion.tick(receiver);
            // Energy must stay 0 and fuelRemaining must stay at the loaded 1. If fuelRemaining
            // moved, the drained particle would still have advanced the fuel clock.
            h.assertTrue(receiver.energy().stored() == 0L && receiver.fuelRemaining() == 1,
                    "event-drained particle cannot generate free FE or advance the paid clock");
        } finally { NeoForge.EVENT_BUS.unregister(listener.event); }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void particlesTravelForwardOnly(GameTestHelper h) {
        LaserMachineBlockEntity core = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(10, 5, 10)), LaserKind.CORE, Direction.WEST);
        // The receiver sits six blocks east of and three blocks below the core, so only a send
        // toward EAST can reach it.
        LaserMachineBlockEntity receiver = LaserMachineGameTests.build(h, core.getBlockPos().east(6).below(3), LaserKind.RECEIVER, Direction.WEST);
        core.checkStructure();
        receiver.checkStructure();
        LaserNetwork.sendParticles(core, 3L, Direction.EAST, h.getLevel().getGameTime());
        h.assertTrue(receiver.particles().stored() == 3L, "receiver after core accepts forward particles");
        // Seven particles sent WEST must not reach the receiver, so its count stays at the 3 from
        // the first send.
        LaserNetwork.sendParticles(core, 7L, Direction.WEST, h.getLevel().getGameTime());
        h.assertTrue(receiver.particles().stored() == 3L, "particles never return toward input beam");
        receiver.particles().load(0L);
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void stoppedEmitterDoesNotPayOrRetainBeam(GameTestHelper h) {
        LaserMachineBlockEntity emitter = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(4, 5, 8)), LaserKind.EMITTER, Direction.WEST);
        emitter.checkStructure();
        emitter.energy().load(100_000L);
        // With 100_000 loaded, the first batch spends all of it and leaves beam segments behind.
        LaserNetwork.processEmitter(emitter);
        h.assertTrue(emitter.energy().stored() == 0L && !emitter.segments().isEmpty(), "one actual paid batch emits");
        // The second call finds no energy, and the emitter must then clear its segments rather
        // than keep showing the old beam.
        LaserNetwork.processEmitter(emitter);
        h.assertTrue(emitter.energy().stored() == 0L && emitter.segments().isEmpty(), "unpaid second batch emits no beam");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void focusProtectsCoreAndStopsAtBedrock(GameTestHelper h) {
        LaserMachineBlockEntity source = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(3, 5, 10)), LaserKind.EMITTER, Direction.WEST);
        LaserMachineBlockEntity focus = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(9, 2, 10)), LaserKind.FOCUS, Direction.WEST);
        // The core is three blocks above and seven blocks east of the focus block. That puts it on
        // the same row as the obstruction placed below.
        LaserMachineBlockEntity core = LaserMachineGameTests.build(h, focus.getBlockPos().above(3).east(7), LaserKind.CORE, Direction.WEST);
        source.checkStructure(); focus.checkStructure(); core.checkStructure();
        // This is twice the amount one batch drains in stoppedEmitterDoesNotPayOrRetainBeam,
        // enough for the two processEmitter calls here.
        source.energy().load(200_000L);
        // This block lies two blocks east on the core's row, between the focus and the core.
        BlockPos path = focus.getBlockPos().above(3).east(2);
        h.getLevel().setBlockAndUpdate(path, Blocks.STONE.defaultBlockState());
        LaserNetwork.processEmitter(source);
        h.assertTrue(h.getLevel().getBlockState(path).isAir() && !core.isRemoved(), "focus clears breakable path but retains endpoint core");
        h.getLevel().setBlockAndUpdate(path, Blocks.BEDROCK.defaultBlockState());
        LaserNetwork.processEmitter(source);
        h.assertTrue(h.getLevel().getBlockState(path).is(Blocks.BEDROCK), "focus respects unbreakable obstruction");
        // Every focused segment must end no farther east than the bedrock block's center plane at
        // path.getX() + 0.5.
        h.assertTrue(source.segments().stream().filter(LaserSegment::focused).allMatch(s -> s.end().x <= path.getX() + 0.5), "focus does not render through bedrock");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void conversionPaysItemAndPausesWithoutParticles(GameTestHelper h) {
        LaserMachineBlockEntity receiver = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 2, 8)), LaserKind.RECEIVER, Direction.NORTH);
        receiver.checkStructure();
        receiver.particles().load(1L);
        receiver.fuelInput().insertItem(0, new ItemStack(Items.NETHER_STAR, 2), false);
        // A hundred ticks with one particle and two stars must consume exactly one star. The
        // particle must remain, no FE may appear, and 100_000_000_000 must be left as carried
        // credit.
        for (int i = 0; i < 100; i++) dev.miveza.laser.ParticleConversion.tick(receiver);
        h.assertTrue(receiver.fuelInput().getStackInSlot(0).getCount() == 1 && receiver.particles().stored() == 1L
                && receiver.energy().stored() == 0L && receiver.fuelRemaining() == 0 && receiver.fuelProcessingCredit() == 100_000_000_000L,
                "one paid window retains fractional throughput without rounding into free FE");
        // Load a saved state whose credit is exactly enough to convert one whole particle.
        net.minecraft.nbt.CompoundTag state = receiver.saveMachine(h.getLevel().registryAccess());
        state.putInt("FuelRemaining", 1);
        state.putInt("ParticleRemaining", 1);
        state.putLong("FuelProcessingCredit", 10_239_000_000_000L);
        receiver.loadMachine(state, h.getLevel().registryAccess());
        receiver.checkStructure();
        // One tick with the loaded credit converts the single particle. It leaves 512_000_000_000
        // FE and zero credit.
        dev.miveza.laser.ParticleConversion.tick(receiver);
        h.assertTrue(receiver.particles().stored() == 0L && receiver.energy().stored() == 512_000_000_000L
                && receiver.fuelProcessingCredit() == 0L, "exact 1G batch-rate credit converts one whole particle once");
        // With no particles left, 120 more ticks must neither take the remaining star nor add
        // energy.
        for (int i = 0; i < 120; i++) dev.miveza.laser.ParticleConversion.tick(receiver);
        h.assertTrue(receiver.fuelInput().getStackInSlot(0).getCount() == 1 && receiver.energy().stored() == 512_000_000_000L, "no particles pauses and consumes no additional item");
        h.succeed();
    }

    @GameTest(template = "laser_demo", timeoutTicks = 120)
    public static void completeDemoActuallyGeneratesParticlesAndEnergy(GameTestHelper h) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // A fake player with a random UUID is the command source, so the test needs no connected
        // client.
        var player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(h.getLevel(), new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "laser-demo-test"));
        BlockPos start = h.absolutePos(new BlockPos(2, 2, 8));
        player.setPos(start.getCenter());
        // In Minecraft a yaw of -90 faces +X (east), and a pitch of 0 keeps the view level. The
        // emitter is then looked up east of the start.
        player.setYRot(-90.0F);
        player.setXRot(0.0F);
        player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        // Permission level 4 allows the command to run. A result of 1 means the demo was placed.
        int result = h.getLevel().getServer().getCommands().getDispatcher().execute("overload_sim laser demo", player.createCommandSourceStack().withPermission(4));
        h.assertTrue(result == 1, "complete shared-template demo fits an empty loaded region");
        // The checks run 85 ticks later, inside the 120-tick timeout, so the network has had time
        // to pulse several times.
        h.runAfterDelay(85L, () -> {
            var emitter = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(start.above(4).east(8));
            h.assertTrue(emitter != null && !emitter.segments().isEmpty(), "complete demo has a paid optical path");
            LaserMachineBlockEntity receiver = null;
            // For each particle segment, the block four below the beam's end point is taken as the
            // receiver. If several match, the last one found is kept.
            for (LaserSegment segment : emitter.segments()) {
                if (segment.particle()) {
                    BlockPos port = BlockPos.containing(segment.end());
                    BlockPos pos = port.below(4);
                    var found = h.getLevel().getBlockEntity(pos);
                    if (found instanceof LaserMachineBlockEntity r) receiver = r;
                }
            }
            h.assertTrue(receiver != null && receiver.energy().stored() > 0L, "forward receiver actually converts generated particles into FE");
            LaserMachineBlockEntity core = null;
            // Only a focused segment whose end block holds a CORE-kind machine counts as the
            // target core.
            for (LaserSegment segment : emitter.segments()) if (segment.focused()) {
                var candidate = h.getLevel().getBlockEntity(BlockPos.containing(segment.end()));
                if (candidate instanceof LaserMachineBlockEntity c && c.kind() == LaserKind.CORE) core = c;
            }
            // The collapse timestamp must be set and at least 40 ticks old. Later pulses therefore
            // did not overwrite the first one.
            h.assertTrue(core != null && core.collapseStartTick() >= 0L
                    && core.collapseStartTick() <= h.getLevel().getGameTime() - 40L,
                    "Repeated network pulses preserve the first animation timestamp");
            // Disabling the emitter must reset the core's timestamp to -1 at once, without waiting
            // for a tick.
            emitter.setEnabled(false);
            h.assertTrue(core.collapseStartTick() == -1L,
                    "Stopping upstream instantly resets the downstream visual cycle");
            emitter.setEnabled(true);
            // Feeding the core by hand at the current game time stands in for a fresh upstream
            // pulse. It must restart the timestamp at exactly this tick.
            core.acceptCore(1_000_000_000L, Direction.EAST, h.getLevel().getGameTime());
            h.assertTrue(core.collapseStartTick() == h.getLevel().getGameTime(),
                    "A rapid upstream restart can trigger animation again");
            // Cleanup empties the receiver and disables both machines before the test succeeds.
            receiver.particles().load(0L);
            receiver.setEnabled(false);
            emitter.setEnabled(false);
            h.succeed();
        });
    }
}

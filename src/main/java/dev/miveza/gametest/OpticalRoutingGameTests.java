/*
 * Game tests that build laser machine structures in an empty template, set a deflector's per-side
 * input and output masks, fire emitters through LaserNetwork.processEmitter, and then check the
 * segments each emitter records and the deflector's power. bit, configure, westInput and segment
 * are shared helpers. configure rewrites the masks through a save and load, westInput places a
 * formed emitter and deflector pair whose beam enters the west aperture, and segment looks for one
 * exact leg. Every test that fires a beam disables its emitters before calling succeed. Two tests
 * strip the mask keys from saved tags to check how the older form loads.
 */
package dev.miveza.gametest;

import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.laser.LaserSegment;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// Physical acceptance of the independently configured four-sided deflector.
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class OpticalRoutingGameTests {
    /**
     * Gives each direction its own bit from its 3D data value: DOWN 1, UP 2, NORTH 4, SOUTH 8,
     * WEST 16, EAST 32. So bit(WEST) = 1 << 4 = 16, and the four horizontal sides together make
     * 0b111100 = 60, which matches the mask literals below.
     */
    private static int bit(Direction d) { return 1 << d.get3DDataValue(); }

    /**
     * Replaces both masks in one step by writing them into a freshly saved tag and loading it
     * back, so every other saved field keeps its value. The structure is checked again after
     * loading, and in the loop test this is how b, c and d get their structure check.
     */
    private static void configure(GameTestHelper h, LaserMachineBlockEntity deflector,
                                  int inputs, int outputs) {
        CompoundTag tag = deflector.saveMachine(h.getLevel().registryAccess());
        tag.putInt("OpticalInputMask", inputs);
        tag.putInt("OpticalOutputMask", outputs);
        deflector.loadMachine(tag, h.getLevel().registryAccess());
        deflector.checkStructure();
    }

    /// Laser travels east into the west horizontal aperture. The controller faces
    /// south, so the accepting side is chosen by side modes rather than by facing.
    private static LaserMachineBlockEntity[] westInput(GameTestHelper h) {
        // The emitter sits ten blocks west of the deflector controller and three higher (x 3
        // versus 13, y 5 versus 2). The tests expect its beam to enter the deflector at
        // center.west(3).
        LaserMachineBlockEntity source = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(3, 5, 12)), LaserKind.EMITTER, Direction.WEST);
        LaserMachineBlockEntity deflector = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(13, 2, 12)), LaserKind.DEFLECTOR, Direction.SOUTH);
        source.checkStructure();
        deflector.checkStructure();
        // Fails the test at setup if either structure did not form, so later power assertions are
        // never reached with an unformed fixture.
        h.assertTrue(source.formed() && deflector.formed(),
            "independent separated emitter and deflector fixtures form");
        return new LaserMachineBlockEntity[] {source, deflector};
    }

    /**
     * Matches block centers and energy by exact equality. A leg on the right path with a different
     * energy, or one that stops short, does not count. Only the segments recorded on the given
     * source are searched.
     */
    private static boolean segment(LaserMachineBlockEntity source, BlockPos from, BlockPos to, long energy) {
        return source.segments().stream().anyMatch(s -> s.start().equals(from.getCenter())
            && s.end().equals(to.getCenter()) && s.energy() == energy);
    }

    /**
     * A freshly built deflector must form with output mask 0. At distance 3 from its center it
     * must hold frame above, the controller below, and a port on each horizontal side.
     */
    @GameTest(template = "laser_empty")
    public static void newDeflectorHasFourHorizontalPortsAndStartsOff(GameTestHelper h) {
        LaserMachineBlockEntity host = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(13, 2, 12)), LaserKind.DEFLECTOR, Direction.NORTH);
        host.checkStructure();
        h.assertTrue(host.formed() && host.outputMask() == 0,
            "fresh deflector forms with every side disabled");
        h.assertTrue(h.getLevel().getBlockState(host.center().above(3)).is(LaserContent.FRAME.get()),
            "upper housing is ordinary frame");
        h.assertTrue(h.getLevel().getBlockState(host.center().below(3))
                .is(LaserContent.machine(LaserKind.DEFLECTOR)),
            "lower housing is the controller");
        for (Direction side : Direction.Plane.HORIZONTAL) {
            h.assertTrue(h.getLevel().getBlockState(host.center().relative(side, 3))
                    .is(LaserContent.PORT.get()),
                "four horizontal apertures remain physical ports");
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void configuredSideInputTurnsThroughCrystalAndConservesSplit(GameTestHelper h) {
        LaserMachineBlockEntity[] pair = westInput(h);
        LaserMachineBlockEntity source = pair[0];
        LaserMachineBlockEntity deflector = pair[1];
        // West is the single input and north and south are outputs, so the input mask is 16 and
        // the output mask is 4 | 8 = 12.
        configure(h, deflector, bit(Direction.WEST), bit(Direction.NORTH) | bit(Direction.SOUTH));
        source.energy().load(200_000L);
        LaserNetwork.processEmitter(source);

        BlockPos center = deflector.center();
        // 200000 is loaded, yet 100000 is expected to arrive. The two outputs then split it
        // evenly: 100000 / 2 = 50000 per side.
        h.assertTrue(deflector.lastPower() == 100_000L,
            "a configured west input accepts eastward travel independently of controller facing");
        h.assertTrue(segment(source, center.west(3), center, 100_000L),
            "incoming full energy reaches the crystal along a straight internal axis");
        h.assertTrue(segment(source, center, center.north(3), 50_000L)
                && segment(source, center, center.south(3), 50_000L),
            "each output begins at the crystal with a conserved half share");
        h.assertTrue(segment(source, center.north(3), center.north(9), 50_000L)
                && segment(source, center.south(3), center.south(9), 50_000L),
            "both outgoing beams reach six blocks beyond their aperture");
        // Each segment must keep x or z constant, so every leg runs along one horizontal axis. A
        // direct leg from center.west(3) to center.north(3) would change both and fail.
        h.assertTrue(source.segments().stream().allMatch(
                s -> s.start().x == s.end().x || s.start().z == s.end().z),
            "redirected segments never cut diagonally through opaque housing");
        // Calls LaserNetwork.tick, then turns the west side off and expects segments and power to
        // be zero at once, without another tick.
        Runnable validate = () -> {
            LaserNetwork.tick(source);
            h.assertTrue(!source.segments().isEmpty() && deflector.currentPower() == 100_000L,
                "solid owned ports do not invalidate the internal crystal path");

            deflector.setSideMode(Direction.WEST, 0);
            h.assertTrue(source.segments().isEmpty() && deflector.currentPower() == 0L,
                "disabling an active input clears its existing upstream route immediately");
            source.setEnabled(false);
            h.succeed();
        };
        // The checks run on the current tick unless the game time is divisible by 20, in which
        // case they run one tick later. At time 40 they run at 41; at time 41 they run at once.
        if (h.getLevel().getGameTime() % 20L == 0L) {
            h.runAfterDelay(1L, validate); // skip ticks that are a multiple of 20
        } else {
            validate.run();
        }
    }

    @GameTest(template = "laser_empty")
    public static void offOrOutputSideRejectsIncomingBeam(GameTestHelper h) {
        LaserMachineBlockEntity[] pair = westInput(h);
        LaserMachineBlockEntity source = pair[0];
        LaserMachineBlockEntity deflector = pair[1];

        // First case: west is an output (16 | 4 = 20 out, 8 in), so the eastward beam meets an
        // output face. No power and no segment starting at the crystal are allowed.
        configure(h, deflector, bit(Direction.SOUTH), bit(Direction.WEST) | bit(Direction.NORTH));
        source.energy().load(100_000L);
        LaserNetwork.processEmitter(source);
        h.assertTrue(deflector.lastPower() == 0L
                && source.segments().stream().noneMatch(s -> s.start().equals(deflector.center().getCenter())),
            "an output face cannot receive an incoming beam");

        // Second case: west is neither input nor output (8 in, 4 out). The energy is reloaded so
        // this firing has the same 100000 as the first.
        configure(h, deflector, bit(Direction.SOUTH), bit(Direction.NORTH));
        source.energy().load(100_000L);
        LaserNetwork.processEmitter(source);
        h.assertTrue(deflector.lastPower() == 0L
                && source.segments().stream().noneMatch(s -> s.start().equals(deflector.center().getCenter())),
            "an off face cannot receive an incoming beam");
        source.setEnabled(false);
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void legacyPortsAndResourceStateSurviveMigration(GameTestHelper h) {
        LaserMachineBlockEntity host = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(13, 2, 12)), LaserKind.DEFLECTOR, Direction.SOUTH);
        // A port placed above the center adds an upper aperture, and checkStructure is expected to
        // accept the structure and leave that port in the world.
        h.getLevel().setBlockAndUpdate(host.center().above(3), LaserContent.PORT.get().defaultBlockState());

        // Removing the mask and shape keys and adding OutputMask, HadStructure and resource values
        // builds a tag in the older form. OutputMask 0b111111 sets all six sides, vertical ones
        // included.
        CompoundTag old = host.saveMachine(h.getLevel().registryAccess());
        old.remove("OpticalInputMask");
        old.remove("OpticalOutputMask");
        old.remove("DeflectorShapeVersion");
        old.remove("DeflectorLegacyLayout");
        old.putInt("OutputMask", 0b111111); // legacy vertical output must become inert
        old.putBoolean("HadStructure", true);
        old.putLong("Energy", 123_456L);
        old.putLong("ExtremeLightning", 456L);
        host.loadMachine(old, h.getLevel().registryAccess());
        host.checkStructure();

        h.assertTrue(host.formed()
                && h.getLevel().getBlockState(host.center().above(3)).is(LaserContent.PORT.get()),
            "legacy upper port remains in the world and the valid saved structure remains usable");
        // With the controller facing south, the expected outputs are WEST 16 + EAST 32 + NORTH 4 =
        // 52 = 0b110100. The up and down bits are dropped, and south moves to the input mask.
        h.assertTrue(host.outputMask() == (bit(Direction.WEST) | bit(Direction.EAST) | bit(Direction.NORTH)),
            "legacy outputs lose vertical routing and exclude the legacy south input");
        h.assertTrue(host.energy().stored() == 123_456L
                && host.extremeLightning() == 456L,
            "shape migration never debits stored resources");

        // The resave must write south as input mask 8 and shape version 1. Loading that tag again
        // must give the same 0b110100 outputs and the same energy.
        CompoundTag migrated = host.saveMachine(h.getLevel().registryAccess());
        h.assertTrue(migrated.getInt("OpticalInputMask") == bit(Direction.SOUTH)
                && migrated.getInt("DeflectorShapeVersion") == 1,
            "legacy facing input becomes an explicit independently persisted side mode");
        host.loadMachine(migrated, h.getLevel().registryAccess());
        host.checkStructure();
        h.assertTrue(host.formed() && host.outputMask() == 0b110100
                && host.energy().stored() == 123_456L,
            "migrated layout and explicit modes survive another save and load");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void multipleConfiguredInputsCannotDuplicateOneBatch(GameTestHelper h) {
        LaserMachineBlockEntity[] pair = westInput(h);
        LaserMachineBlockEntity source = pair[0];
        LaserMachineBlockEntity deflector = pair[1];
        // A second emitter south of the deflector (z 22 versus 12) feeds the south aperture. South
        // is configured as an input alongside west, with north as the only output.
        LaserMachineBlockEntity other = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(13, 5, 22)), LaserKind.EMITTER, Direction.SOUTH);
        other.checkStructure();
        configure(h, deflector, bit(Direction.WEST) | bit(Direction.SOUTH), bit(Direction.NORTH));
        source.energy().load(100_000L);
        other.energy().load(100_000L);

        LaserNetwork.processEmitter(source);
        LaserNetwork.processEmitter(other);
        // Pools the segments of both sources and keeps the crystal-to-north-aperture leg. Exactly
        // one match means the merged output is recorded once across the two sources, not once per
        // source.
        List<LaserSegment> physicalOutputs = Stream.concat(source.segments().stream(), other.segments().stream())
            .filter(s -> s.start().equals(deflector.center().getCenter())
                && s.end().equals(deflector.center().north(3).getCenter()))
            .toList();
        h.assertTrue(physicalOutputs.size() == 1 && physicalOutputs.getFirst().energy() == 200_000L
                && deflector.currentPower() == 200_000L,
            "two paid 100k inputs form one conserved physical 200k output published once");
        // Each source loaded 100000 and must end at 0, one batch apiece, while the output carries
        // their sum of 200000.
        h.assertTrue(source.energy().stored() == 0L && other.energy().stored() == 0L,
            "each connected source pays exactly one input batch");

        // Refills and fires again with no tick in between. Both stores must stay at 100000 and the
        // output at 200000, not 400000, and the first source is expected to hold the merged
        // segment.
        source.energy().load(100_000L);
        other.energy().load(100_000L);
        LaserNetwork.processEmitter(source);
        LaserNetwork.processEmitter(other);
        h.assertTrue(source.energy().stored() == 100_000L && other.energy().stored() == 100_000L
                && segment(source, deflector.center(), deflector.center().north(3), 200_000L),
            "repeated source calls in the same tick neither pay again nor amplify the merged output");

        // Disabling the first source drops the deflector to the other source's 100000 share, now
        // recorded on that source. Disabling it too brings power to 0.
        source.setEnabled(false);
        h.assertTrue(deflector.currentPower() == 100_000L
                && segment(other, deflector.center(), deflector.center().north(3), 100_000L),
            "the remaining input retains only its own valid output contribution");
        other.setEnabled(false);
        h.assertTrue(deflector.currentPower() == 0L,
            "the last input stop clears the shared output");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void housingObstructionStopsOutgoingBeam(GameTestHelper h) {
        LaserMachineBlockEntity[] pair = westInput(h);
        LaserMachineBlockEntity source = pair[0];
        LaserMachineBlockEntity deflector = pair[1];
        configure(h, deflector, bit(Direction.WEST), bit(Direction.NORTH));
        // The stone is two blocks past the north aperture, inside the six-block reach seen in the
        // splitting test. The beam must therefore end at north(5) and never at north(9).
        BlockPos obstacle = deflector.center().north(5);
        h.getLevel().setBlockAndUpdate(obstacle, Blocks.STONE.defaultBlockState());
        source.energy().load(100_000L);
        LaserNetwork.processEmitter(source);

        h.assertTrue(segment(source, deflector.center().north(3), obstacle, 100_000L),
            "outgoing beam stops at its first opaque world obstacle");
        h.assertTrue(source.segments().stream().noneMatch(s -> s.end().equals(deflector.center().north(9).getCenter())),
            "the aperture exception cannot let light pass through unrelated housing");
        source.setEnabled(false);
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void sideModesPersistAndRejectVerticalOrInvalidConfiguration(GameTestHelper h) {
        LaserMachineBlockEntity host = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(13, 2, 12)), LaserKind.DEFLECTOR, Direction.EAST);
        // Mode 1 marks an input and mode 2 an output, as the masks below show. North and east give
        // inputs 4 | 32 = 0b100100, and west and south give outputs 16 | 8 = 0b11000. The UP, DOWN
        // and value-3 calls are expected to change nothing.
        host.setSideMode(Direction.NORTH, 1);
        host.setSideMode(Direction.EAST, 1);
        host.setSideMode(Direction.WEST, 2);
        host.setSideMode(Direction.SOUTH, 2);
        host.setSideMode(Direction.UP, 1); // vertical requests are not addressable
        host.setSideMode(Direction.DOWN, 2);
        host.setSideMode(Direction.NORTH, 3); // invalid scalar is a no-op

        // This saved tag is kept after the round trip and reused at the end with both masks
        // overwritten.
        CompoundTag tag = host.saveMachine(h.getLevel().registryAccess());
        host.loadMachine(tag, h.getLevel().registryAccess());
        host.checkStructure();
        h.assertTrue(host.inputMask() == 0b100100 && host.outputMask() == 0b11000
                && host.sideMode(Direction.UP) == 0 && host.sideMode(Direction.DOWN) == 0,
            "four independent horizontal modes round-trip while vertical and invalid requests stay inert");

        // Moving north from input to output shifts bit 4 across: inputs become 0b100000 and
        // outputs 0b11100.
        host.setSideMode(Direction.NORTH, 2); // outputs are independent, not one shared mode
        h.assertTrue(host.inputMask() == 0b100000 && host.outputMask() == 0b11100,
            "changing one side removes its former mode without changing the other three");

        // -1 has every bit set. After loading, only the four horizontal bits survive, all in the
        // input mask (0b111100), and the output mask is 0, so a side claimed by both masks ends up
        // as an input.
        tag.putInt("OpticalInputMask", -1);
        tag.putInt("OpticalOutputMask", -1);
        host.loadMachine(tag, h.getLevel().registryAccess());
        h.assertTrue(host.inputMask() == 0b111100 && host.outputMask() == 0,
            "malformed overlapping persisted masks cannot create a simultaneous input/output or vertical endpoint");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void legacyVerticalDeflectorRetainsAnchorWithoutOpticalController(GameTestHelper h) {
        BlockPos controller = h.absolutePos(new BlockPos(13, 5, 15));
        BlockPos center = controller.north(3);
        // Builds a hollow shell in a 7x7x7 cube: offsets with squared distance 7 to 12 become
        // frame, the rest air. For example, (2,2,1) gives 9 and is frame, while (1,1,1) gives 3
        // and (3,3,3) gives 27, both air.
        for (int x = -3; x <= 3; ++x) for (int y = -3; y <= 3; ++y) for (int z = -3; z <= 3; ++z) {
            int distance = x * x + y * y + z * z;
            Block block = distance < 7 || distance > 12 ? Blocks.AIR : LaserContent.FRAME.get();
            // The absolute offsets sum to 3 with one of them at 3 only when the other two are 0.
            // So exactly the six axis points at distance 3 become ports, including the top and
            // bottom ones.
            if ((Math.abs(x) + Math.abs(y) + Math.abs(z)) == 3
                    && (Math.abs(x) == 3 || Math.abs(y) == 3 || Math.abs(z) == 3)) {
                block = LaserContent.PORT.get();
            }
            BlockPos pos = center.offset(x, y, z);
            BlockState state = block.defaultBlockState();
            // The controller is south(3) of the center, one of those six axis points, and replaces
            // that port with a deflector facing UP.
            if (pos.equals(controller)) {
                state = LaserContent.machine(LaserKind.DEFLECTOR).defaultBlockState()
                    .setValue(LaserMachineBlock.FACING, Direction.UP);
            }
            h.getLevel().setBlockAndUpdate(pos, state);
        }
        // Takes the block entity from the hand-placed controller and edits its saved tag into the
        // older form, as the migration test does.
        LaserMachineBlockEntity host = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(controller);
        CompoundTag old = host.saveMachine(h.getLevel().registryAccess());
        old.remove("OpticalInputMask");
        old.remove("OpticalOutputMask");
        old.remove("DeflectorShapeVersion");
        old.remove("DeflectorLegacyLayout");
        old.putInt("OutputMask", 0b111111);
        old.putBoolean("HadStructure", true);
        old.putLong("Energy", 9_876L);
        host.loadMachine(old, h.getLevel().registryAccess());
        host.checkStructure();

        // Facing UP yields no horizontal input, so the input mask stays 0. OutputMask 0b111111
        // keeps only its four horizontal bits, 0b111100, and the center must stay at the
        // hand-built position.
        h.assertTrue(host.formed() && host.center().equals(center)
                && host.inputMask() == 0 && host.outputMask() == 0b111100,
            "old vertical orientation keeps its physical center and converts no vertical input");
        // West becomes the input and south an output, but the south aperture position holds the
        // controller block.
        host.setSideMode(Direction.WEST, 1);
        host.setSideMode(Direction.SOUTH, 2);
        host.setSideMode(Direction.EAST, 0); // east and north are disabled explicitly
        host.setSideMode(Direction.NORTH, 0);
        LaserMachineBlockEntity source = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(3, 5, 12)), LaserKind.EMITTER, Direction.WEST);
        source.checkStructure();
        source.energy().load(100_000L);
        LaserNetwork.processEmitter(source);

        // The beam must reach the crystal from the west. No segment may run from the crystal to
        // the controller, even though south is set as an output.
        h.assertTrue(segment(source, center.west(3), center, 100_000L)
                && source.segments().stream().noneMatch(
                    s -> s.start().equals(center.getCenter()) && s.end().equals(controller.getCenter())),
            "the legacy controller stays control-only even when its horizontal side was saved as output");
        h.assertTrue(host.energy().stored() == 9_876L
                && h.getLevel().getBlockState(center.above(3)).is(LaserContent.PORT.get()),
            "legacy vertical members and stored resources stay untouched");
        source.setEnabled(false);
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void redirectedLoopStopsAtFirstRepeatedController(GameTestHelper h) {
        LaserMachineBlockEntity[] pair = westInput(h);
        LaserMachineBlockEntity source = pair[0];
        LaserMachineBlockEntity a = pair[1];
        // The four controllers sit on the corners of a 10-block square (x 13 or 23, z 12 or 22).
        // a's east output feeds b's west input, b turns south into c's north input, c turns west
        // into d's east input, and d turns north back into a's south input.
        LaserMachineBlockEntity b = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(23, 2, 12)), LaserKind.DEFLECTOR, Direction.SOUTH);
        LaserMachineBlockEntity c = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(23, 2, 22)), LaserKind.DEFLECTOR, Direction.SOUTH);
        LaserMachineBlockEntity d = LaserMachineGameTests.build(
            h, h.absolutePos(new BlockPos(13, 2, 22)), LaserKind.DEFLECTOR, Direction.SOUTH);
        configure(h, a, bit(Direction.WEST) | bit(Direction.SOUTH), bit(Direction.EAST));
        configure(h, b, bit(Direction.WEST), bit(Direction.SOUTH));
        configure(h, c, bit(Direction.NORTH), bit(Direction.WEST));
        configure(h, d, bit(Direction.EAST), bit(Direction.NORTH));
        source.energy().load(100_000L);

        LaserNetwork.processEmitter(source);
        h.assertTrue(segment(source, b.center(), b.center().south(3), 100_000L)
                && segment(source, c.center(), c.center().west(3), 100_000L)
                && segment(source, d.center(), d.center().north(3), 100_000L),
            "beam traverses each physical leg of the closed horizontal loop");
        // Only one segment may start at a's crystal, so the beam returning from d adds no second
        // east output. Fewer than 20 segments in total bounds the loop.
        h.assertTrue(source.segments().stream()
                .filter(s -> s.start().equals(a.center().getCenter())).count() == 1L
                && source.segments().size() < 20,
            "a revisited controller cannot create another output or unbounded segments");
        source.setEnabled(false);
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void newDeflectorPlacementKeepsHorizontalControlFacing(GameTestHelper h) {
        // A creative mock player stands at a stone block with pitch -90, looking straight up, and
        // clicks its top face. The stone gives the hit result a real block to target.
        Player player = h.makeMockPlayer(GameType.CREATIVE);
        BlockPos clicked = h.absolutePos(new BlockPos(13, 2, 12));
        h.getLevel().setBlockAndUpdate(clicked, Blocks.STONE.defaultBlockState());
        player.setPos(clicked.getCenter());
        player.setYRot(0f);
        player.setXRot(-90f); // looking straight up
        BlockHitResult hit = new BlockHitResult(clicked.getCenter(), Direction.UP, clicked, false);

        player.setItemInHand(InteractionHand.MAIN_HAND,
            new ItemStack(LaserContent.machine(LaserKind.DEFLECTOR)));
        BlockPlaceContext context = new BlockPlaceContext(
            new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        // getStateForPlacement is called on the block directly, so nothing is placed in the world.
        // The deflector must still choose NORTH despite the vertical look.
        BlockState deflector = LaserContent.machine(LaserKind.DEFLECTOR).getStateForPlacement(context);
        h.assertTrue(deflector.getValue(LaserMachineBlock.FACING) == Direction.NORTH,
            "looking vertically still places a deflector with horizontal control facing");

        player.setItemInHand(InteractionHand.MAIN_HAND,
            new ItemStack(LaserContent.machine(LaserKind.EMITTER)));
        // The emitter block is asked for its placement state with the same context and must take
        // the vertical DOWN facing.
        BlockState emitter = LaserContent.machine(LaserKind.EMITTER).getStateForPlacement(context);
        h.assertTrue(emitter.getValue(LaserMachineBlock.FACING) == Direction.DOWN,
            "emitter retains its existing six-direction placement");
        h.succeed();
    }
}

/*
 * Game tests for a receiver laser machine whose spherical shell may carry optical ports at any of
 * its four horizontal face centres. The `receiver` helper lays a frame pedestal, carves the shell
 * around a centre three cells south and four cells above the controller, swaps the chosen face
 * centres for ports and places the controller last. Tests then call `checkStructure` or
 * `LaserAutoConstruction.build` before reading `formed`, `center` or block states. Other tests
 * cover save and reload, a vertical receiver built by `LaserMachineGameTests`, frame menu
 * ownership and port resolution for a receiver in an unloaded chunk.
 */
package dev.miveza.gametest;

import com.mojang.authlib.GameProfile;

import dev.miveza.laser.LaserAutoConstruction;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserStructureGeometry;
import dev.miveza.laser.LaserStructureIndex;
import dev.miveza.laser.ReceiverOpticalPorts;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Receiver optical ports sit at the horizontal face centres of the shell; any one to four of them may be chosen. */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserReceiverPortGameTests {
    /**
     * Controller cell in template coordinates; every test finds the sphere centre from it as
     * `south(3).above(4)`.
     */
    private static BlockPos controller(GameTestHelper h) { return h.absolutePos(new BlockPos(12, 10, 12)); }

    /**
     * Places a north-facing receiver controller and returns its block entity, relying on the block
     * to create a `LaserMachineBlockEntity` at that cell.
     */
    private static LaserMachineBlockEntity placeController(GameTestHelper h) {
        final var pos = controller(h);
        h.getLevel().setBlockAndUpdate(pos, LaserContent.machine(LaserKind.RECEIVER).defaultBlockState()
                .setValue(LaserMachineBlock.FACING, Direction.NORTH));
        return (LaserMachineBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    /**
     * The pedestal loop includes offset (0,0,0), so the controller cell first gets a frame;
     * calling `placeController` last overwrites it with the controller.
     */
    private static LaserMachineBlockEntity receiver(GameTestHelper h, Set<Direction> ports) {
        final var pos = controller(h);
        // Solid two-layer pedestal extending south from the controller cell.
        for (var x = -3; x <= 3; x++) for (var y = -1; y <= 0; y++) for (var z = 0; z <= 6; z++)
            h.getLevel().setBlockAndUpdate(pos.offset(x, y, z), LaserContent.FRAME.get().defaultBlockState());
        // The shell's lowest cell, offset (0,-3,0) at squared distance 9, lands at
        // `pos.south(3).above(1)` and rests on the pedestal's top layer at y=0.
        final var center = pos.south(3).above(4);
        for (var x = -3; x <= 3; x++) for (var y = -3; y <= 3; y++) for (var z = -3; z <= 3; z++) {
            // Cells with squared distance 7 to 12 form the shell; for example (1,1,1)=3 is
            // interior air and (3,3,0)=18 is outside air.
            final var distance = x * x + y * y + z * z;
            Block block = Blocks.AIR;
            if (distance >= 7 && distance <= 12) {
                // Glass needs all three offsets non-zero, e.g. (2,2,2)=12 or (1,1,3)=11, giving
                // 24+24+8=56 glass cells. The 42 shell cells on an axis plane are frames,
                // including the six face centres such as (3,0,0).
                block = x != 0 && y != 0 && z != 0 ? LaserContent.GLASS.get() : LaserContent.FRAME.get();
            }
            h.getLevel().setBlockAndUpdate(center.offset(x, y, z), block.defaultBlockState());
        }
        // Each chosen side replaces the frame at that face centre, three cells from the centre.
        for (final var side : ports) {
            h.getLevel().setBlockAndUpdate(center.relative(side, 3), LaserContent.PORT.get().defaultBlockState());
        }
        return placeController(h);
    }

    /**
     * Shared body for the four single-port tests; the controller always faces north whatever side
     * carries the port.
     */
    private static void solePortForms(GameTestHelper h, Direction side) {
        final var host = receiver(h, EnumSet.of(side));
        host.checkStructure();
        h.assertTrue(host.formed(), "the sole " + side + " optical port forms independently of pedestal controller facing (status="
                + host.status() + ")");
        h.assertTrue(host.center().equals(controller(h).south(3).above(4))
                && host.structure().members().size() == 441,
                "selection keeps the established sphere centre and complete pedestal ownership");
        // Checks each of the four horizontal face centres: only the chosen side may hold a port.
        for (final var other : Direction.Plane.HORIZONTAL) {
            h.assertTrue(h.getLevel().getBlockState(host.center().relative(other, 3))
                    .is(other == side ? LaserContent.PORT.get() : LaserContent.FRAME.get()),
                    "unselected horizontal face " + other + " stays a solid frame");
        }
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void soleNorthPortForms(GameTestHelper h) { solePortForms(h, Direction.NORTH); }

    @GameTest(template = "laser_pedestal_empty")
    public static void soleEastPortForms(GameTestHelper h) { solePortForms(h, Direction.EAST); }

    @GameTest(template = "laser_pedestal_empty")
    public static void soleSouthPortForms(GameTestHelper h) { solePortForms(h, Direction.SOUTH); }

    @GameTest(template = "laser_pedestal_empty")
    public static void soleWestPortForms(GameTestHelper h) { solePortForms(h, Direction.WEST); }

    @GameTest(template = "laser_pedestal_empty")
    public static void twoSelectedPortsFormWithoutCanonicalPort(GameTestHelper h) {
        // The north face centre, `center.north(3)`, sits directly above the controller and stays a
        // frame here.
        final var host = receiver(h, EnumSet.of(Direction.EAST, Direction.WEST));
        host.checkStructure();
        h.assertTrue(host.formed(), "two chosen side ports form with a frame on the canonical north face");
        h.assertTrue(h.getLevel().getBlockState(host.center().north(3)).is(LaserContent.FRAME.get()),
                "formation does not insert a default port");
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void allFourSelectedPortsForm(GameTestHelper h) {
        final var host = receiver(h, EnumSet.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST));
        host.checkStructure();
        h.assertTrue(host.formed(), "four horizontal optical ports may share the same spherical containment shell");
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void noOpticalPortCannotForm(GameTestHelper h) {
        // With an empty set all four horizontal face centres keep their frames.
        final var host = receiver(h, EnumSet.noneOf(Direction.class));
        host.checkStructure();
        h.assertTrue(!host.formed(), "a complete all-frame shell requires at least one optical port");
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void nonCentralAndVerticalPortsCannotReplaceFrames(GameTestHelper h) {
        final var host = receiver(h, EnumSet.of(Direction.NORTH));
        // One cell away from a receiver face centre is not an optional optical port.
        h.getLevel().setBlockAndUpdate(host.center().east(3).above(), LaserContent.PORT.get().defaultBlockState());
        host.checkStructure();
        h.assertTrue(!host.formed(), "an off-centre shell cell is not an optional optical port");
        // Restoring the frame isolates the second check, a port at the top centre (0,3,0).
        h.getLevel().setBlockAndUpdate(host.center().east(3).above(), LaserContent.FRAME.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(host.center().above(3), LaserContent.PORT.get().defaultBlockState());
        host.checkStructure();
        h.assertTrue(!host.formed(), "horizontal pedestal receivers do not gain top ports");
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void alternatePortSurvivalBuildPreservesSelectionAndExactMaterials(GameTestHelper h) {
        // Only the controller exists; auto-construction must supply the pedestal and shell.
        final var host = placeController(h);
        final var center = controller(h).south(3).above(4);
        h.getLevel().setBlockAndUpdate(center.east(3), LaserContent.PORT.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(center.north(3), LaserContent.FRAME.get().defaultBlockState());
        // Survival mode with a cleared inventory makes the build draw on the stacks added below.
        final var player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "receiver-port-builder"));
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setPos(controller(h).getCenter());
        // Exactly the 137 frames and 56 glass blocks the completion needs.
        player.getInventory().add(new ItemStack(LaserContent.FRAME.get(), 64));
        player.getInventory().add(new ItemStack(LaserContent.FRAME.get(), 64));
        player.getInventory().add(new ItemStack(LaserContent.FRAME.get(), 9));
        player.getInventory().add(new ItemStack(LaserContent.GLASS.get(), 56));
        // Nonzero energy and particle values let the later assertion show that construction leaves
        // them unchanged.
        host.energy().load(1234L);
        host.particles().load(4L);
        try {
            final var result = LaserAutoConstruction.build(player, host);
            // 98 pedestal cells plus 98 shell cells make 196; minus the controller, east port and
            // north frame leaves 193. That is 97 pedestal frames plus 40 shell frames (137) and 56
            // glass, so an empty inventory shows no port item was needed.
            h.assertTrue(result.successful() && host.formed() && result.placed() == 193,
                    "existing side port and north frame leave exactly 193 missing frame/glass blocks (result=" + result + ")");
            h.assertTrue(player.getInventory().isEmpty(),
                    "selected side port requires no replacement optical-port item");
            h.assertTrue(h.getLevel().getBlockState(center.east(3)).is(LaserContent.PORT.get())
                    && h.getLevel().getBlockState(center.north(3)).is(LaserContent.FRAME.get()),
                    "auto-build preserves the chosen face");
            h.assertTrue(host.energy().stored() == 1234L && host.particles().stored() == 4L,
                    "construction preserves paid resources");
        } finally {
            // Runs even when an assertion throws, so the particle store and the fake player are
            // cleared either way.
            host.particles().load(0L);
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void multiplePortsAutoBuildAddsNoUnselectedPort(GameTestHelper h) {
        final var host = placeController(h);
        final var center = controller(h).south(3).above(4);
        h.getLevel().setBlockAndUpdate(center.east(3), LaserContent.PORT.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(center.west(3), LaserContent.PORT.get().defaultBlockState());
        final var player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "receiver-multi-builder"));
        // Creative mode lets the build proceed without any inventory.
        player.setGameMode(GameType.CREATIVE);
        player.setPos(controller(h).getCenter());
        try {
            final var result = LaserAutoConstruction.build(player, host);
            // 196 cells minus the controller and the two side ports again leaves 193 to place.
            h.assertTrue(result.successful() && host.formed() && result.placed() == 193,
                    "existing two side ports are preserved during completion (result=" + result + ")");
            h.assertTrue(h.getLevel().getBlockState(center.north(3)).is(LaserContent.FRAME.get())
                    && h.getLevel().getBlockState(center.south(3)).is(LaserContent.FRAME.get()),
                    "completion fills unselected centres with frames");
        } finally {
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void chosenPortsReloadWithoutResettingPaidState(GameTestHelper h) {
        // Ports on east and south; the south one lies on the far side of the sphere from the
        // controller.
        final var host = receiver(h, EnumSet.of(Direction.EAST, Direction.SOUTH));
        host.checkStructure();
        // Disabled before the values are loaded, which the single `tick` after reload runs with.
        host.setEnabled(false);
        host.energy().load(1024_000_000_000L);
        host.particles().load(7L);
        // Inserts two nether stars into slot 0 for real (`simulate` false) so the saved data holds
        // a fuel stack.
        host.fuelInput().insertItem(0, new ItemStack(Items.NETHER_STAR, 2), false);
        final var saved = host.saveMachine(h.getLevel().registryAccess());
        // The saved tag is edited before loading so the reload has nonzero fuel and particle
        // counters to keep.
        saved.putInt("FuelRemaining", 72);
        saved.putInt("ParticleRemaining", 12);
        saved.putString("ActiveFuel", "overload_sim:nether_star");
        try {
            host.loadMachine(saved, h.getLevel().registryAccess());
            // One tick after loading, so `formed` and `explosionTriggered` reflect a running
            // machine and not only the loaded fields.
            host.tick();
            h.assertTrue(host.formed() && !host.explosionTriggered(), "selected side ports reload as the same valid pedestal structure");
            h.assertTrue(host.center().equals(controller(h).south(3).above(4))
                    && host.energy().stored() == 1024_000_000_000L
                    && host.particles().stored() == 7L
                    && host.fuelInput().getStackInSlot(0).getCount() == 2
                    && host.fuelRemaining() == 72
                    && host.particleRemaining() == 12,
                    "reload keeps anchor, inventory, energy and paid clocks");
        } finally {
            // Clears particles in `finally` whatever the assertions did.
            host.particles().load(0L);
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void historicalVerticalApertureAndControllerRemainValid(GameTestHelper h) {
        final var pos = h.absolutePos(new BlockPos(8, 8, 8));
        // For an upward-facing receiver the anchor sits at `pos.north(3)`, so the controller
        // occupies the sphere's south face centre.
        final var host = LaserMachineGameTests.build(h, pos, LaserKind.RECEIVER, Direction.UP);
        host.checkStructure();
        h.assertTrue(host.formed() && host.center().equals(pos.north(3)), "historical vertical receiver retains its original sphere anchor");
        // The top face centre accepts input arriving downward.
        h.assertTrue(ReceiverOpticalPorts.accepts(host, pos.north(3).above(3), Direction.DOWN),
                "historical axial optical port still accepts its original incoming direction");
        // `pos` is `center.south(3)`, the horizontal face centre taken by the controller, so it
        // must not count as a port candidate.
        h.assertTrue(!ReceiverOpticalPorts.compatible(host, pos),
                "a horizontal face occupied by the historical controller is excluded from port choices");

        // A horizontal port is independent of the legacy vertical facing and may be added without moving the block.
        h.getLevel().setBlockAndUpdate(host.center().east(3), LaserContent.PORT.get().defaultBlockState());
        host.checkStructure();
        h.assertTrue(host.formed()
                && host.structureTemplate().get(BlockPos.ZERO) == LaserStructureGeometry.Part.CONTROLLER,
                "adding a compatible horizontal port preserves the old controller block");
        // A beam arriving westward enters the new east port.
        h.assertTrue(ReceiverOpticalPorts.accepts(host, host.center().east(3), Direction.WEST),
                "legacy sphere gains an independent compatible horizontal input");
        h.succeed();
    }

    @GameTest(template = "laser_pedestal_empty")
    public static void frameAtFormerDefaultPortKeepsFrameMenuOwnership(GameTestHelper h) {
        final var host = receiver(h, EnumSet.of(Direction.EAST));
        host.checkStructure();
        // `controller.above(4)` equals `center.north(3)`, the north face centre, left as a frame
        // because only east holds a port.
        final var frame = controller(h).above(4);
        h.assertTrue(LaserStructureIndex.frameOwner(h.getLevel(), frame) == host,
                "a closed canonical aperture is a normal owned frame that can open the controller menu");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void resolvingOptionalPortsNeverLoadsAbsentChunks(GameTestHelper h) {
        // Offsetting by a million blocks on X and Z puts the receiver in a chunk the test starts
        // with unloaded.
        final var pos = h.absolutePos(new BlockPos(2, 1, 2)).offset(1_000_000, 0, -1_000_000);
        final BlockState state = LaserContent.machine(LaserKind.RECEIVER).defaultBlockState()
                .setValue(LaserMachineBlock.FACING, Direction.NORTH);
        // The block entity is built directly and given the level, without placing any block.
        final var host = new LaserMachineBlockEntity(pos, state);
        host.setLevel(h.getLevel());
        // Shifting right by 4 turns a block coordinate into its chunk coordinate, since chunks are
        // 16 blocks wide.
        final var chunkX = pos.getX() >> 4;
        final var chunkZ = pos.getZ() >> 4;
        h.assertTrue(!h.getLevel().getChunkSource().hasChunk(chunkX, chunkZ), "distant receiver fixture begins outside loaded chunks");
        final var canonical = LaserStructureGeometry.template(LaserKind.RECEIVER, Direction.NORTH, true);
        final var resolved = ReceiverOpticalPorts.resolve(host, canonical);
        // With the chunk unavailable, the resolved template keeps exactly one port part.
        h.assertTrue(resolved.values().stream().filter(part -> part == LaserStructureGeometry.Part.PORT).count() == 1L,
                "unavailable optical cells retain the ordinary one-port construction default");
        h.assertTrue(!h.getLevel().getChunkSource().hasChunk(chunkX, chunkZ), "optional-port resolution did not request the absent receiver chunk");
        h.succeed();
    }
}

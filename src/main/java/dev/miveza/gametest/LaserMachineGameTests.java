/*
 * Game tests that build each laser machine from its geometry template in an empty arena, then
 * check structure validation, save and reload, fuel-slot protection and payment. Each test calls
 * build to place the blocks and get the controller's block entity, calls checkStructure to form
 * the machine, then changes one block and calls tick or checkStructure again to see whether the
 * machine stays formed. For deflectors and receivers, build also rewrites the saved tag and
 * reloads it before returning, so those tests start from a reloaded state. A failed assertion
 * fails the test, and reaching succeed passes it.
 */
package dev.miveza.gametest;

import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserStructureGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * The holder annotation puts the tests under the overload_sim namespace, and disabling the prefix
 * makes "laser_empty" resolve as written rather than with the class name in front.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserMachineGameTests {
    /**
     * Places every template cell relative to the controller position and returns the controller's
     * block entity. The cast at the end relies on the template putting the controller block at
     * offset zero, since only that position is read back.
     */
    public static LaserMachineBlockEntity build(GameTestHelper h, BlockPos controller, LaserKind kind, Direction facing) {
        for (var entry : LaserStructureGeometry.template(kind, facing).entrySet()) {
            Block block = switch (entry.getValue()) {
                // The controller block depends on the kind, while frame, glass, source and port
                // blocks are shared by all kinds.
                case CONTROLLER -> LaserContent.machine(kind);
                case FRAME -> LaserContent.FRAME.get();
                case GLASS -> LaserContent.GLASS.get();
                case SOURCE -> LaserContent.SOURCE.get();
                case PORT -> LaserContent.PORT.get();
                case AIR -> Blocks.AIR;
            };
            BlockState state = block.defaultBlockState();
            // Only the controller carries FACING, because the template was already rotated for
            // that facing. Every other part keeps its default state.
            if (entry.getValue() == LaserStructureGeometry.Part.CONTROLLER)
                state = state.setValue(LaserMachineBlock.FACING, facing);
            h.getLevel().setBlockAndUpdate(controller.offset(entry.getKey()), state);
        }
        LaserMachineBlockEntity host =
                (LaserMachineBlockEntity) h.getLevel().getBlockEntity(controller);
        // The deflector is saved, marked with shape version 1 and loaded again, so it takes the
        // same load path as a save that records that version.
        if (kind == LaserKind.DEFLECTOR) {
            var saved = host.saveMachine(h.getLevel().registryAccess());
            saved.putInt("DeflectorShapeVersion", 1);
            host.loadMachine(saved, h.getLevel().registryAccess());
        }
        if (kind == LaserKind.RECEIVER) {
            // reload the receiver without its saved pedestal layout, as a legacy save would be
            var legacy = host.saveMachine(h.getLevel().registryAccess());
            legacy.remove("ReceiverPedestalLayout");
            host.loadMachine(legacy, h.getLevel().registryAccess());
        }
        return host;
    }

    @GameTest(template = "laser_empty")
    public static void rotatedRingRequiresClearAperture(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity ring = build(h, pos, LaserKind.CONSTRAINT, Direction.EAST);
        ring.checkStructure();
        // Facing EAST yields forward WEST, so the beam runs opposite the controller's facing. The
        // ring's center sits three blocks above the bottom controller.
        h.assertTrue(ring.formed() && ring.center().equals(pos.above(3))
                && ring.forward() == Direction.WEST,
                "east facing controller forms westward ring with bottom controller");
        // Stone in the center cell blocks the aperture. Only tick runs afterward, so the per-tick
        // check must drop both the structure and its beam segments.
        h.getLevel().setBlockAndUpdate(pos.above(3), Blocks.STONE.defaultBlockState());
        ring.tick();
        h.assertTrue(!ring.formed() && ring.segments().isEmpty(),
                "a blocked ring aperture immediately stops its structure and beam");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void emitterRequiresCentralSource(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 3, 8));
        LaserMachineBlockEntity emitter = build(h, pos, LaserKind.EMITTER, Direction.WEST);
        emitter.checkStructure();
        // Facing WEST puts the source two blocks EAST, on the same forward-is-opposite rule as the
        // ring.
        h.assertTrue(emitter.formed() && emitter.center().equals(pos.east(2)),
                "emitter source is two blocks forward from its controller");
        h.getLevel().setBlockAndUpdate(pos.east(2), Blocks.AIR.defaultBlockState());
        emitter.tick();
        h.assertTrue(!emitter.formed(), "removing source invalidates emitter");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void deflectorRequiresFourHorizontalPorts(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity deflector = build(h, pos, LaserKind.DEFLECTOR, Direction.NORTH);
        deflector.checkStructure();
        h.assertTrue(deflector.formed(), "voxel sphere forms with optical ports");
        // The sphere's center is pos.above(3), so each port sits three cells out on a horizontal
        // axis. The top cell at pos.above(6) is also three out from the center but holds plain
        // frame.
        for (Direction face : Direction.Plane.HORIZONTAL) {
            h.assertTrue(h.getLevel().getBlockState(pos.above(3).relative(face, 3))
                            .is(LaserContent.PORT.get()),
                    "each horizontal central face has an optical port");
        }
        h.assertTrue(h.getLevel().getBlockState(pos.above(6)).is(LaserContent.FRAME.get()),
                "top is ordinary housing");
        // Only the north port becomes frame, which checks that each of the four ports is required
        // and not just the total count.
        h.getLevel().setBlockAndUpdate(pos.above(3).north(3), LaserContent.FRAME.get().defaultBlockState());
        deflector.tick();
        h.assertTrue(!deflector.formed(),
                "replacing an optical port with ordinary frame invalidates sphere");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void receiverRequiresUpstreamPort(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity receiver = build(h, pos, LaserKind.RECEIVER, Direction.WEST);
        receiver.checkStructure();
        h.assertTrue(receiver.formed() && receiver.center().equals(pos.above(3)),
                "receiver cage forms");
        // For a WEST-facing receiver the input port is three cells west of the center, on the side
        // the controller faces.
        h.assertTrue(h.getLevel().getBlockState(pos.above(3).west(3)).is(LaserContent.PORT.get()),
                "receiver port faces upstream toward core");
        h.getLevel().setBlockAndUpdate(pos.above(3).west(3), LaserContent.GLASS.get().defaultBlockState());
        receiver.tick();
        h.assertTrue(!receiver.formed(), "glass cannot replace receiver input port");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void crossedRingsCannotShareMembers(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity first = build(h, pos, LaserKind.CONSTRAINT, Direction.NORTH);
        first.checkStructure();
        h.assertTrue(first.formed(), "first ring forms");
        // The second controller stands three cells south of the first ring's center at the same
        // height. Facing DOWN makes its ring cross the first ring's plane, so both would claim the
        // same frame cells. The already formed first ring must stay formed.
        LaserMachineBlockEntity second = build(h, pos.above(3).south(3), LaserKind.CONSTRAINT, Direction.DOWN);
        second.checkStructure();
        h.assertTrue(!second.formed() && first.formed(),
                "perpendicular rings cannot claim their shared frame cells");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void ringsNeedOneAirCellBetweenTheirPlanes(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity first = build(h, pos, LaserKind.CONSTRAINT, Direction.NORTH);
        first.checkStructure();
        // One block south puts the second ring's plane directly against the first, with no air
        // between them.
        LaserMachineBlockEntity adjacent = build(h, pos.south(), LaserKind.ENHANCEMENT, Direction.NORTH);
        adjacent.checkStructure();
        h.assertTrue(first.formed() && !adjacent.formed(),
                "neighboring ring planes with no clear gap cannot form");
        // Clearing every cell of the rejected template removes its leftover blocks, so the next
        // build starts on empty cells apart from the first ring.
        for (BlockPos offset : LaserStructureGeometry.template(LaserKind.ENHANCEMENT, Direction.NORTH).keySet()) {
            h.getLevel().setBlockAndUpdate(pos.south().offset(offset), Blocks.AIR.defaultBlockState());
        }
        // Two blocks south leaves exactly one air plane between the rings, which is the minimum
        // gap the next assertion accepts.
        LaserMachineBlockEntity separated = build(h, pos.south(2), LaserKind.ENHANCEMENT, Direction.NORTH);
        separated.checkStructure();
        h.assertTrue(first.formed() && separated.formed(),
                "one whole air plane between rings permits both structures");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void aStructureAllowsOnlyOneUpstreamInterface(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity ring = build(h, pos, LaserKind.CONSTRAINT, Direction.NORTH);
        // The interface block is looked up by registry ID, and its default state replaces a frame
        // cell.
        var interfaceBlock = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ae2lt:overloaded_interface"));
        // Three cells east of the center is a frame cell on the north-facing ring's edge.
        h.getLevel().setBlockAndUpdate(pos.above(3).east(3), interfaceBlock.defaultBlockState());
        // checkStructure is called directly, without tick, so the interface position is picked up
        // on this re-scan.
        ring.checkStructure();
        h.assertTrue(ring.formed()
                        && ring.structure().networkInterface().equals(pos.above(3).east(3)),
                "one overloaded interface can replace a frame");
        // The opposite frame cell gets a second interface. Re-scanning must then reject the whole
        // structure, not just ignore the extra interface.
        h.getLevel().setBlockAndUpdate(pos.above(3).west(3), interfaceBlock.defaultBlockState());
        ring.checkStructure();
        h.assertTrue(!ring.formed(), "second overloaded interface is rejected");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void receiverLongStateRoundTripsAndClampsMalformedValues(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 2, 8));
        LaserMachineBlockEntity receiver = build(h, pos, LaserKind.RECEIVER, Direction.NORTH);
        // These values are far beyond int range, so they only round-trip if saving and loading
        // keep full long precision.
        receiver.energy().load(1_024_000_000_000_000_000L);
        receiver.particles().load(125_000L);
        receiver.setExtremeLightning(9_000_000_000L);
        CompoundTag tag = receiver.saveMachine(h.getLevel().registryAccess());
        // Zeroing every counter first means the matching values after loadMachine can only have
        // come from the tag.
        receiver.energy().load(0L);
        receiver.particles().load(0L);
        receiver.setExtremeLightning(0L);
        receiver.loadMachine(tag, h.getLevel().registryAccess());
        h.assertTrue(receiver.energy().stored() == 1_024_000_000_000_000_000L
                        && receiver.particles().stored() == 125_000L
                        && receiver.extremeLightning() == 9_000_000_000L,
                "long energy, particles and lightning survive exact save and reload");

        // The tag is edited directly. Loading it must restore the remaining fuel and particle
        // counts and the fuel ID without starting a new paid window.
        tag.putInt("FuelRemaining", 72);
        tag.putInt("ParticleRemaining", 12);
        tag.putString("ActiveFuel", "overload_sim:netherite_block");
        receiver.loadMachine(tag, h.getLevel().registryAccess());
        h.assertTrue(receiver.fuelRemaining() == 72
                        && receiver.particleRemaining() == 12
                        && receiver.activeFuel().equals("overload_sim:netherite_block"),
                "paid fuel clocks and stable recipe ID survive reload without renewing a window");

        // Out-of-range values are written into the tag. The assertion below expects energy to
        // equal the earlier stored value, particles -1 to become 0, boost Long.MAX_VALUE to become
        // 9_000_000, output mask -1 to keep only its low six bits (0x3f), and an advertised size
        // of Integer.MAX_VALUE to give 4 slots.
        tag.putLong("Energy", Long.MAX_VALUE);
        tag.putLong("Particles", -1L);
        tag.putLong("Boost", Long.MAX_VALUE);
        tag.putInt("OutputMask", -1);
        // The size is changed inside the nested FuelInput compound of the same tag, so the clamp
        // must apply before the inventory is built from that size.
        tag.getCompound("FuelInput").putInt("Size", Integer.MAX_VALUE);
        receiver.loadMachine(tag, h.getLevel().registryAccess());
        h.assertTrue(receiver.energy().stored() == 1_024_000_000_000_000_000L
                        && receiver.particles().stored() == 0L
                        && receiver.boost() == 9_000_000L
                        && receiver.outputMask() == 0x3f
                        && receiver.fuelInput().getSlots() == 4,
                "malformed resources and advertised inventory size are clamped before allocation");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void fuelInputRejectsEveryExtractionRoute(GameTestHelper h) {
        LaserMachineBlockEntity receiver = build(h, h.absolutePos(new BlockPos(8, 2, 8)),
                LaserKind.RECEIVER, Direction.NORTH);
        // Two nether stars are inserted for real (simulate false), and an empty remainder shows
        // the slot accepted both.
        ItemStack remainder = receiver.fuelInput().insertItem(0, new ItemStack(Items.NETHER_STAR, 2), false);
        h.assertTrue(remainder.isEmpty(), "known receiver fuel inserts");
        // Extraction is tried in both simulate and real mode, and the count must still read 2, so
        // neither mode may remove fuel.
        h.assertTrue(receiver.fuelInput().extractItem(0, 1, true).isEmpty()
                        && receiver.fuelInput().extractItem(0, 1, false).isEmpty()
                        && receiver.fuelInput().getStackInSlot(0).getCount() == 2,
                "simulation and actual automation cannot extract inserted fuel");
        // The capability is fetched from the level on the north face, as automation would get it,
        // rather than from the block entity's own handler.
        IItemHandler capability = h.getLevel().getCapability(
                Capabilities.ItemHandler.BLOCK, receiver.getBlockPos(), Direction.NORTH);
        h.assertTrue(capability != null
                        && !(capability instanceof IItemHandlerModifiable)
                        && capability.extractItem(0, 64, false).isEmpty(),
                "the published automation capability cannot replace or take a paid fuel stack");

        // Shrinking the returned stack must not change the stored count, so the stack the
        // capability hands out cannot be the stored instance.
        ItemStack exposed = capability.getStackInSlot(0);
        exposed.shrink(1);
        h.assertTrue(receiver.fuelInput().getStackInSlot(0).getCount() == 2,
                "mutating a published stack cannot consume or extract stored fuel");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void unpaidBurstPreservesAllLocalResources(GameTestHelper h) {
        LaserMachineBlockEntity burst = build(h, h.absolutePos(new BlockPos(8, 2, 8)),
                LaserKind.BURST, Direction.NORTH);
        // 63 lightning is one short of the 64 the payment needs, while the 100_000 FE is exactly
        // enough.
        burst.energy().load(100_000L);
        burst.setExtremeLightning(63L);
        // A failed payment must leave both resources unchanged, so nothing may be debited before
        // both are confirmed.
        h.assertTrue(!burst.tryPay(100_000L, 64L, false)
                        && burst.energy().stored() == 100_000L
                        && burst.extremeLightning() == 63L,
                "missing lightning never debits available FE");
        burst.setExtremeLightning(64L);
        // With simulate true, the payment reports success but both counters keep their values.
        h.assertTrue(burst.tryPay(100_000L, 64L, true)
                        && burst.energy().stored() == 100_000L
                        && burst.extremeLightning() == 64L,
                "payment simulation preserves resources");
        // The real payment takes all 100_000 FE and all 64 lightning, leaving both at exactly
        // zero, which rules out a double debit or a partial debit.
        h.assertTrue(burst.tryPay(100_000L, 64L, false)
                        && burst.energy().stored() == 0L
                        && burst.extremeLightning() == 0L,
                "successful payment debits exactly once");
        h.succeed();
    }
}

/*
 * Game tests for the six-port deflector layout and the four ring machines. Each test builds real
 * structures in an empty template and asserts on formation, port masks, energy accounting, beam
 * segments and persistence. The build helper places a controller, fills every other cell of its
 * facing-dependent template and calls checkStructure. The remove helper disables a machine and
 * then clears all of its template cells. Most tests charge an emitter, call
 * LaserNetwork.processEmitter, inspect the receiver's currentPower and the emitter's segments, and
 * finally disable the emitter so its route is withdrawn.
 */
package dev.miveza.gametest;

import appeng.util.SettingsFrom;

import com.mojang.authlib.GameProfile;

import dev.miveza.construction.ConstructionProjectionGeometry;
import dev.miveza.laser.LaserAutoConstruction;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.laser.LaserStructureGeometry;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, template names such as laser_empty are used as written and are not
 * prefixed with the class name.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class SixPortMatrixGameTests {
    /**
     * Disables the machine first; tests elsewhere assert that setEnabled(false) clears the power
     * and segments it fed, so the shell is cleared from a machine that is already stopped.
     * Template keys are offsets from the controller position.
     */
    private static void remove(GameTestHelper h, LaserMachineBlockEntity m) {
        m.setEnabled(false);
        for (BlockPos p : m.structureTemplate().keySet()) h.getLevel().setBlockAndUpdate(m.getBlockPos().offset(p), Blocks.AIR.defaultBlockState());
    }

    /**
     * Places a controller of the given kind and facing at corner, fills the rest of its template
     * with matching blocks and returns the block entity with formation already evaluated.
     */
    private static LaserMachineBlockEntity build(GameTestHelper h, BlockPos corner, LaserKind kind, Direction facing) {
        // FACING is set on the placed state before the template is read back from the block
        // entity, and the rotation tests expect the template to follow that facing.
        h.getLevel().setBlockAndUpdate(corner, LaserContent.machine(kind).defaultBlockState().setValue(LaserMachineBlock.FACING, facing));
        LaserMachineBlockEntity machine = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(corner);
        for (var e : machine.structureTemplate().entrySet()) {
            // The controller cell already holds the machine block; writing a part block there
            // would replace the block entity being returned.
            if (e.getValue() == LaserStructureGeometry.Part.CONTROLLER) continue;
            Block block = switch (e.getValue()) {
                case FRAME -> LaserContent.FRAME.get();
                case PORT -> LaserContent.PORT.get();
                case GLASS -> LaserContent.GLASS.get();
                case SOURCE -> LaserContent.SOURCE.get();
                // Any part kind without a mapping here is written as air.
                default -> Blocks.AIR;
            };
            h.getLevel().setBlockAndUpdate(corner.offset(e.getKey()), block.defaultBlockState());
        }
        // Formation is checked once, after every cell is filled, so callers can assert formed()
        // right away.
        machine.checkStructure();
        return machine;
    }

    @GameTest(template = "laser_empty")
    public static void newDeflectorHasSixRealPortsAndCornerController(GameTestHelper h) {
        LaserMachineBlockEntity m = build(h, h.absolutePos(new BlockPos(15, 5, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        h.assertTrue(m.formed(), "new deflector forms");
        // In the new layout the controller sits at (+2,-2,+2) from the optical center; later tests
        // rebuild at center.offset(2,-2,2) using this relation.
        h.assertTrue(m.getBlockPos().subtract(m.center()).equals(new BlockPos(2, -2, 2)), "controller sits on diagonal shell cell, away from all beams");
        // A freshly built six-port machine must have both masks at zero before any side mode is
        // set.
        h.assertTrue(m.inputMask() == 0 && m.outputMask() == 0, "new six-port machine starts entirely closed");
        // Each port lies three blocks from the center along its axis, so all six faces, up and
        // down included, must hold a PORT block.
        for (Direction d : Direction.values())
            h.assertTrue(h.getLevel().getBlockState(m.center().relative(d, 3)).is(LaserContent.PORT.get()), "real optical port on " + d);
        // DeflectorShapeVersion 2 marks the six-port layout in saved data.
        h.assertTrue(m.saveMachine(h.getLevel().registryAccess()).getInt("DeflectorShapeVersion") == 2, "new layout saves as shape2");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void verticalModesRoundTripAndNeverOverlap(GameTestHelper h) {
        LaserMachineBlockEntity m = build(h, h.absolutePos(new BlockPos(15, 5, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        m.setSideMode(Direction.DOWN, 1); m.setSideMode(Direction.UP, 2);
        m.setSideMode(Direction.EAST, 2);
        // Saves and reloads the same entity, then re-checks the structure so formation is rebuilt
        // from the loaded state.
        CompoundTag tag = m.saveMachine(h.getLevel().registryAccess()); m.loadMachine(tag, h.getLevel().registryAccess());
        m.checkStructure();
        // The expected masks match bits indexed by Direction ordinal (DOWN 0, UP 1, NORTH 2, SOUTH
        // 3, WEST 4, EAST 5): a DOWN input gives 1, and UP plus EAST outputs give 2 + 32 = 34.
        h.assertTrue(m.formed() && m.inputMask() == 1 && m.outputMask() == 34, "vertical modes and world orientation survive reload");
        // Writing -1 sets every bit in both keys. The load is expected to keep only the six low
        // bits for input (63) and to drop each output bit that is also an input, so output ends at
        // 0.
        tag.putInt("OpticalInputMask", -1); tag.putInt("OpticalOutputMask", -1); m.loadMachine(tag, h.getLevel().registryAccess());
        h.assertTrue(m.inputMask() == 63 && m.outputMask() == 0, "overlapping persisted six-bit masks cannot duplicate input as output");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void horizontalInputSplitsUpAndDownWithoutDuplicateFees(GameTestHelper h) {
        LaserMachineBlockEntity m = build(h, h.absolutePos(new BlockPos(17, 5, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        // The emitter is placed ten blocks west of the deflector center, where the deflector's
        // west port is opened as input.
        LaserMachineBlockEntity e = build(h, m.center().west(10), LaserKind.EMITTER, Direction.WEST);
        m.setSideMode(Direction.WEST, 1); m.setSideMode(Direction.UP, 2); m.setSideMode(Direction.DOWN, 2);
        // Loading 200000 and processing twice must leave 100000 stored, so the source is charged
        // once for the batch, not once per call.
        e.energy().load(200000L); LaserNetwork.processEmitter(e); LaserNetwork.processEmitter(e);
        h.assertTrue(e.energy().stored() == 100000L && m.currentPower() == 100000L, "one source pays once per batch");
        // The 100000 received is split evenly over the two open outputs. Each segment, running
        // from the center to the port three blocks away, must carry 50000.
        for (Direction out : new Direction[] {Direction.UP, Direction.DOWN}) {
            net.minecraft.world.phys.Vec3 end = m.center().relative(out, 3).getCenter();
            h.assertTrue(e.segments().stream().anyMatch(s -> s.start().equals(m.center().getCenter()) && s.end().equals(end) && s.energy() == 50000L), "conserved internal Y output on " + out);
        }
        // Disabling the emitter must zero the deflector's power and clear the segments at once,
        // without another processing call.
        e.setEnabled(false);
        h.assertTrue(m.currentPower() == 0L && e.segments().isEmpty(), "stop clears both vertical outputs immediately");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void verticalAndHorizontalInputsMergeAndRetainRemainingSource(GameTestHelper h) {
        LaserMachineBlockEntity m = build(h, h.absolutePos(new BlockPos(17, 5, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        LaserMachineBlockEntity a = build(h, m.center().west(10), LaserKind.EMITTER, Direction.WEST);
        LaserMachineBlockEntity b = build(h, m.center().above(10), LaserKind.EMITTER, Direction.UP);
        // Two inputs (west, up) feed two outputs (down, east).
        m.setSideMode(Direction.WEST, 1); m.setSideMode(Direction.UP, 1); m.setSideMode(Direction.DOWN, 2); m.setSideMode(Direction.EAST, 2);
        a.energy().load(200000L); b.energy().load(200000L);
        LaserNetwork.processEmitter(a); LaserNetwork.processEmitter(b);
        // Each emitter pays 100000 once and the deflector sums both to 200000.
        h.assertTrue(m.currentPower() == 200000L && a.energy().stored() == 100000L && b.energy().stored() == 100000L, "both real axes merge and each source pays once");
        // Searches both emitters' segment lists. The center-to-down-port segment with 100000 (half
        // of 200000 over two outputs) must appear once, not once per source.
        h.assertTrue(java.util.stream.Stream.concat(a.segments().stream(), b.segments().stream()).filter(s -> s.start().equals(m.center().getCenter()) && s.end().equals(m.center().below(3).getCenter()) && s.energy() == 100000L).count() == 1L, "merged down output is published exactly once");
        // Disabling a must leave only b's 100000.
        a.setEnabled(false); h.assertTrue(m.currentPower() == 100000L, "remaining vertical source retains its share");
        // Mode 0 closes the up port, which cuts b's only path into the deflector, so power and b's
        // segments must both drop.
        m.setSideMode(Direction.UP, 0); h.assertTrue(m.currentPower() == 0L && b.segments().isEmpty(), "closing vertical input clears dependent beam");
        b.setEnabled(false);
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void missingVerticalPortAndObstructionStopLight(GameTestHelper h) {
        LaserMachineBlockEntity m = build(h, h.absolutePos(new BlockPos(17, 5, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        LaserMachineBlockEntity e = build(h, m.center().west(10), LaserKind.EMITTER, Direction.WEST);
        m.setSideMode(Direction.WEST, 1); m.setSideMode(Direction.UP, 2);
        // The stone sits five blocks above center, two blocks past the up port at above(3).
        BlockPos blocker = m.center().above(5); h.getLevel().setBlockAndUpdate(blocker, Blocks.STONE.defaultBlockState());
        e.energy().load(200000L); LaserNetwork.processEmitter(e);
        // The vertical segment must start at the up port and end at the stone's center.
        h.assertTrue(e.segments().stream().anyMatch(s -> s.start().equals(m.center().above(3).getCenter()) && s.end().equals(blocker.getCenter())), "vertical output stops at real opaque obstacle");
        // Replaces the unused down port with a frame block. The machine must stop forming even
        // though the active route never uses that port.
        h.getLevel().setBlockAndUpdate(m.center().below(3), LaserContent.FRAME.get().defaultBlockState()); m.checkStructure();
        // A network tick on the emitter must then drop its segments, because the deflector is no
        // longer formed.
        LaserNetwork.tick(e);
        h.assertTrue(!m.formed() && e.segments().isEmpty(), "every optical port is a required real member, removal invalidates active route");
        e.setEnabled(false); h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void shape1KeepsAnchorResourcesAndClosedVerticalModes(GameTestHelper h) {
        // Built with the helper from LaserMachineGameTests; these assertions expect it to keep the
        // older shape-1 layout.
        LaserMachineBlockEntity m = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(15, 3, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        m.energy().load(123456L); m.setSideMode(Direction.WEST, 1); m.setSideMode(Direction.EAST, 2);
        BlockPos center = m.center();
        // Two cycles check that reloading data that was already reloaded stays stable.
        for (int i = 0; i < 2; i++) { // two save/load/check cycles in a row
            CompoundTag old = m.saveMachine(h.getLevel().registryAccess());
            // Injects a DOWN input bit (1) and an UP output bit (2) straight into the saved tag.
            old.putInt("OpticalInputMask", old.getInt("OpticalInputMask") | 1);
            old.putInt("OpticalOutputMask", old.getInt("OpticalOutputMask") | 2);
            m.loadMachine(old, h.getLevel().registryAccess()); m.checkStructure();
            // Energy 123456 and the optical center must survive the round trip unchanged.
            h.assertTrue(m.formed() && m.center().equals(center) && m.energy().stored() == 123456L, "saved shape1 retains structure, resources and center");
            // Only the WEST input (16) and EAST output (32) set earlier may remain; the injected
            // vertical bits must be discarded.
            h.assertTrue(m.inputMask() == 16 && m.outputMask() == 32, "shape1 discards injected vertical settings but preserves horizontal ones");
            // On shape 1, setting modes on the vertical sides must have no effect.
            m.setSideMode(Direction.DOWN, 1); m.setSideMode(Direction.UP, 2);
            h.assertTrue(m.sideMode(Direction.UP) == 0 && m.sideMode(Direction.DOWN) == 0, "legacy settings cannot enable sealed ends");
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void oldDismantleSettingsDoNotCarryLayoutOrPortModes(GameTestHelper h) {
        LaserMachineBlockEntity old = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(15, 3, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        old.setSideMode(Direction.NORTH, 1); old.energy().load(123456L);
        DataComponentMap.Builder components = DataComponentMap.builder();
        // Exports the old machine's settings as a dismantled item would carry them, into a
        // component builder.
        old.exportSettings(SettingsFrom.DISMANTLE_ITEM, components, null);
        DataComponentMap settings = components.build(); BlockPos center = old.center();
        // The old structure must be gone before the new controller is placed in the same space.
        remove(h, old);
        // The rebuilt controller sits on the corner cell, offset from the optical center.
        BlockPos corner = center.offset(2, -2, 2);
        // The new controller faces SOUTH, yet its center must match the old one because the corner
        // was derived from that center.
        LaserMachineBlockEntity fresh = build(h, corner, LaserKind.DEFLECTOR, Direction.SOUTH);
        fresh.importSettings(SettingsFrom.DISMANTLE_ITEM, settings, null); fresh.checkStructure();
        h.assertTrue(fresh.formed() && fresh.center().equals(center) && fresh.saveMachine(h.getLevel().registryAccess()).getInt("DeflectorShapeVersion") == 2,
            "dismantle settings allow new corner placement without moving optical center");
        // The imported settings must carry no stored energy and no side modes.
        h.assertTrue(fresh.inputMask() == 0 && fresh.outputMask() == 0 && fresh.energy().stored() == 0L, "existing dismantling rules reset local FE and side modes");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void constructionPlanAndProjectionUseSixPortsAndRejectStaleLayout(GameTestHelper h) {
        BlockPos corner = h.absolutePos(new BlockPos(17, 5, 15));
        // Only the controller is placed, with its default state; no shell is built.
        h.getLevel().setBlockAndUpdate(corner, LaserContent.machine(LaserKind.DEFLECTOR).defaultBlockState());
        LaserMachineBlockEntity m = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(corner);
        // The plan is captured before any change. available() is evaluated on each call, and the
        // final assertion depends on that.
        var plan = LaserAutoConstruction.plan(m);
        h.assertTrue(plan.available().getAsBoolean(), "new shape2 plan available");
        // Plan cells are keyed by world position, with a PORT at center ±3 on every axis.
        for (Direction d : Direction.values()) h.assertTrue(plan.cells().get(m.center().relative(d, 3)).is(LaserContent.PORT.get()), "construction includes all six endpoints");
        var preview = ConstructionProjectionGeometry.laserCells(corner, m.structureTemplate());
        // The preview must hold six PORT parts and no entry at the controller's own position.
        h.assertTrue(preview.values().stream().filter(p -> p == LaserStructureGeometry.Part.PORT).count() == 6L && !preview.containsKey(corner), "projection includes six ports and omits real corner controller");
        // Rewriting the version to 1 through save and load changes the layout under the already
        // captured plan.
        CompoundTag old = m.saveMachine(h.getLevel().registryAccess()); old.putInt("DeflectorShapeVersion", 1); m.loadMachine(old, h.getLevel().registryAccess());
        h.assertTrue(!plan.available().getAsBoolean(), "captured construction plan refuses a changed shape version");
        h.succeed();
    }

    @GameTest(template = "laser_empty", timeoutTicks = 150)
    public static void allFourRingsBuildAndTransmitInEveryDirection(GameTestHelper h) {
        // Gives each of the 4 × 6 = 24 kind/facing cases its own delay of 1 to 24 ticks. Every
        // case builds and removes at the same position, within the 150-tick timeout.
        int tick = 1;
        for (LaserKind kind : new LaserKind[] {LaserKind.CONSTRAINT, LaserKind.ENHANCEMENT, LaserKind.BURST, LaserKind.FOCUS}) {
            for (Direction facing : Direction.values()) {
                int step = tick++;
                h.runAfterDelay(step, () -> {
                    // Reuses one position, so this relies on the previous case's removals.
                    LaserMachineBlockEntity m = build(h, h.absolutePos(new BlockPos(15, 6, 15)), kind, facing);
                    // The beam travels opposite to the ring's facing.
                    BlockPos c = m.center(); Direction beamDir = facing.getOpposite();
                    h.assertTrue(m.formed(), kind + " forms facing " + facing);
                    if (facing.getAxis() == Direction.Axis.Y) {
                        // For UP or DOWN facing, the center must lie three blocks north of the
                        // controller.
                        h.assertTrue(c.equals(m.getBlockPos().north(3)), "flat ring uses north construction-up");
                    }
                    // relative(beamDir, -6) is six blocks from the center in the facing direction,
                    // which puts the emitter upstream of a beam travelling along beamDir.
                    LaserMachineBlockEntity e = build(h, c.relative(beamDir, -6), LaserKind.EMITTER, facing);
                    m.energy().load(500000L); m.setExtremeLightning(128L); e.energy().load(200000L);
                    LaserNetwork.processEmitter(e);
                    // Enhancement and burst rings must hold 200000; constraint and focus must hold
                    // 100000.
                    long stored = (kind == LaserKind.ENHANCEMENT || kind == LaserKind.BURST) ? 200000L : 100000L;
                    // The message dumps emitter and ring state, so a failing case can be diagnosed
                    // from the log.
                    h.assertTrue(m.currentPower() == stored, kind + " transmits along " + beamDir + " with real charges: source=" + e.formed() + "/" + e.status() + "/" + e.energy().stored() + ", ring=" + m.formed() + "/" + m.status() + "/" + m.currentPower() + ", lines=" + e.segments());
                    remove(h, e); remove(h, m);
                    // Step 24 is the last scheduled case, so success is reported only after every
                    // earlier case has run its assertions.
                    if (step == 24) h.succeed();
                });
            }
        }
    }

    @GameTest(template = "laser_empty", timeoutTicks = 150)
    public static void allFourRingsAutoBuildAndInvalidateAfterRotation(GameTestHelper h) {
        // A fake player with a random profile performs the automatic construction in creative
        // mode.
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "matrix-build"));
        player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        for (LaserKind kind : new LaserKind[] {LaserKind.CONSTRAINT, LaserKind.ENHANCEMENT, LaserKind.BURST, LaserKind.FOCUS}) {
            for (Direction facing : Direction.values()) {
                BlockPos corner = h.absolutePos(new BlockPos(15, 6, 15));
                // Each iteration reuses the corner; the previous structure was cleared at the end
                // of the loop.
                h.getLevel().setBlockAndUpdate(corner, LaserContent.machine(kind).defaultBlockState().setValue(LaserMachineBlock.FACING, facing));
                LaserMachineBlockEntity m = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(corner);
                player.setPos(corner.getCenter());
                var preview = ConstructionProjectionGeometry.laserCells(corner, m.structureTemplate());
                var plan = LaserAutoConstruction.plan(m);
                // Every ring kind and facing must preview 15 cells and report an available plan.
                h.assertTrue(preview.size() == 15 && plan.available().getAsBoolean(), "rotated ring preview matches 15 required frame cells");
                var result = LaserAutoConstruction.build(player, m);
                h.assertTrue(result.successful() && m.formed(), kind + " automatic construction faces " + facing);
                // Vertical facings turn to NORTH and horizontal ones to UP, so the axis always
                // changes.
                Direction changed = facing.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
                // The cell offsets are copied before rotating, because the template follows the
                // facing and will differ afterwards.
                var oldCells = List.copyOf(m.structureTemplate().keySet());
                h.getLevel().setBlockAndUpdate(corner, m.getBlockState().setValue(LaserMachineBlock.FACING, changed)); m.checkStructure();
                // After rotation the built shell no longer matches, so both formation and the
                // captured plan must fail.
                h.assertTrue(!m.formed() && !plan.available().getAsBoolean(), "rotation rejects stale shell and construction plan");
                // Clears the cells of the old orientation so the next case starts in empty space.
                for (BlockPos old : oldCells) h.getLevel().setBlockAndUpdate(corner.offset(old), Blocks.AIR.defaultBlockState());
            }
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void sixPortClientSnapshotsRetainLayoutAndVerticalMasks(GameTestHelper h) throws ReflectiveOperationException {
        LaserMachineBlockEntity source = build(h, h.absolutePos(new BlockPos(17, 5, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        source.setSideMode(Direction.DOWN, 1); source.setSideMode(Direction.UP, 2);
        // A Netty buffer wrapped with registry access, as the stream methods expect.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), h.getLevel().registryAccess());
        // writeToStream and readFromStream are reached by reflection and made accessible.
        Method write = LaserMachineBlockEntity.class.getDeclaredMethod("writeToStream", RegistryFriendlyByteBuf.class);
        write.setAccessible(true); Method read = LaserMachineBlockEntity.class.getDeclaredMethod("readFromStream", RegistryFriendlyByteBuf.class);
        read.setAccessible(true);
        try {
            // Checks the six-port layout first, then downgrades the same source to shape 1.
            for (int version : new int[] {2, 1}) {
                if (version == 1) { CompoundTag old = source.saveMachine(h.getLevel().registryAccess()); old.putInt("DeflectorShapeVersion", 1); source.loadMachine(old, h.getLevel().registryAccess()); }
                // A fresh entity at the same position and state stands in for the client copy.
                LaserMachineBlockEntity client = new LaserMachineBlockEntity(source.getBlockPos(), source.getBlockState()); client.setLevel(h.getLevel());
                // The buffer is cleared so each version starts with an empty buffer.
                buffer.clear(); write.invoke(source, buffer); read.invoke(client, buffer);
                // Zero readable bytes means the reader consumed exactly what was written. Shape 2
                // keeps DOWN in (1) and UP out (2), and shape 1 yields 0 for both.
                h.assertTrue(buffer.readableBytes() == 0 && client.inputMask() == (version == 2 ? 1 : 0) && client.outputMask() == (version == 2 ? 2 : 0), "client consumes complete snapshot and preserves layout-specific masks");
                // The client template must hold 6 ports for shape 2 and 4 for shape 1.
                h.assertTrue(client.structureTemplate().values().stream().filter(p -> p == LaserStructureGeometry.Part.PORT).count() == (version == 2 ? 6 : 4), "client template follows transmitted layout");
                h.assertTrue(client.saveMachine(h.getLevel().registryAccess()).getInt("DeflectorShapeVersion") == version, "client layout does not revert to default");
            }
        } finally { buffer.release(); }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void verticalLoopCannotAmplifyOrLeaveBeamsAfterUnload(GameTestHelper h) {
        // Each controller is built at a center plus (2,-2,2), which places its optical center on
        // the intended point.
        BlockPos center = h.absolutePos(new BlockPos(12, 5, 12));
        // The four deflectors sit on the corners of a ten-block square in the X-Y plane: a at the
        // base, b above it, c above and east, d east.
        LaserMachineBlockEntity a = build(h, center.offset(2, -2, 2), LaserKind.DEFLECTOR, Direction.NORTH);
        LaserMachineBlockEntity b = build(h, center.above(10).offset(2, -2, 2), LaserKind.DEFLECTOR, Direction.NORTH);
        LaserMachineBlockEntity c = build(h, center.above(10).east(10).offset(2, -2, 2), LaserKind.DEFLECTOR, Direction.NORTH);
        LaserMachineBlockEntity d = build(h, center.east(10).offset(2, -2, 2), LaserKind.DEFLECTOR, Direction.NORTH);
        LaserMachineBlockEntity source = build(h, center.west(10), LaserKind.EMITTER, Direction.WEST);
        // The route runs source into a's west input, a up to b, b east to c, c down to d, and d
        // west back into a's east input, closing the loop.
        a.setSideMode(Direction.WEST, 1); a.setSideMode(Direction.EAST, 1); a.setSideMode(Direction.UP, 2);
        b.setSideMode(Direction.DOWN, 1); b.setSideMode(Direction.EAST, 2); c.setSideMode(Direction.WEST, 1); c.setSideMode(Direction.DOWN, 2);
        d.setSideMode(Direction.UP, 1); d.setSideMode(Direction.WEST, 2); source.energy().load(200000L); LaserNetwork.processEmitter(source);
        // Each deflector must hold exactly 100000, so energy returning to a through the loop is
        // not added again.
        h.assertTrue(java.util.List.of(a, b, c, d).stream().allMatch(m -> m.currentPower() == 100000L), "vertical closed loop visits each matrix with only original paid energy");
        // The segment count must stay below 20 and the source must be charged once.
        h.assertTrue(source.segments().size() < 20 && source.energy().stored() == 100000L, "loop is finite and charges once");
        // Unloading one member must clear the whole route and zero every deflector.
        b.onChunkUnloaded();
        h.assertTrue(source.segments().isEmpty() && java.util.List.of(a,b,c,d).stream().allMatch(m -> m.currentPower() == 0L), "unload withdraws the whole dependent route without stale vertical beams");
        source.setEnabled(false); h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void viewPlacementSelectsAllSixRingFacings(GameTestHelper h) {
        Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.CREATIVE);
        BlockPos clicked = h.absolutePos(new BlockPos(15, 6, 15));
        // Stone gives the placement context a block to click.
        h.getLevel().setBlockAndUpdate(clicked, Blocks.STONE.defaultBlockState());
        player.setPos(clicked.getCenter());
        for (LaserKind kind : new LaserKind[] {LaserKind.CONSTRAINT, LaserKind.ENHANCEMENT, LaserKind.BURST, LaserKind.FOCUS}) {
            for (Direction look : Direction.values()) {
                // Yaw follows Minecraft's convention: 0 south, 90 west, 180 north, 270 east. UP
                // and DOWN keep yaw 0 and use pitch instead.
                player.setYRot(switch (look) { case WEST -> 90f; case NORTH -> 180f; case EAST -> 270f; default -> 0f; });
                // A pitch of -90 looks up and 90 looks down.
                player.setYHeadRot(player.getYRot()); player.setXRot(look == Direction.UP ? -90f : look == Direction.DOWN ? 90f : 0f);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LaserContent.machine(kind)));
                var hit = new BlockHitResult(clicked.getCenter(), Direction.UP, clicked, false);
                BlockPlaceContext context = new BlockPlaceContext(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
                // Calls getStateForPlacement directly without placing anything, and expects the
                // facing opposite the look direction.
                h.assertTrue(LaserContent.machine(kind).getStateForPlacement(context).getValue(LaserMachineBlock.FACING) == look.getOpposite(), "view placement of " + kind + " faces opposite " + look);
            }
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void minedLegacyControllerPlacesAsNewSixPortMachine(GameTestHelper h) {
        LaserMachineBlockEntity old = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(15, 3, 15)), LaserKind.DEFLECTOR, Direction.NORTH);
        BlockPos oldCenter = old.center(), oldPos = old.getBlockPos(); old.setSideMode(Direction.NORTH, 1);
        // Breaks the controller with drops enabled, so the machine item spawns as an entity.
        h.getLevel().destroyBlock(oldPos, true);
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = h.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(oldPos).inflate(2D));
        // orElseThrow fails the test if no deflector item dropped within two blocks.
        net.minecraft.world.entity.item.ItemEntity dropped = drops.stream().filter(e -> e.getItem().is(LaserContent.machine(LaserKind.DEFLECTOR).asItem())).findFirst().orElseThrow();
        // The stack is copied before the entity is discarded; then the rest of the old shell is
        // cleared.
        ItemStack item = dropped.getItem().copy(); dropped.discard(); remove(h, old);
        // newPos is the new-layout corner for the old center, with stone below it as the clicked
        // surface.
        BlockPos newPos = oldCenter.offset(2, -2, 2), clicked = newPos.below(); h.getLevel().setBlockAndUpdate(clicked, Blocks.STONE.defaultBlockState());
        Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.CREATIVE); player.setPos(newPos.getCenter()); player.setYRot(0f); player.setYHeadRot(0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // The hit point is the top surface of the stone: block center plus 0.5 in Y.
        var hit = new BlockHitResult(clicked.getCenter().add(0, .5, 0), Direction.UP, clicked, false);
        // Uses the dropped item through normal item use, not by setting the block directly.
        InteractionResult result = item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        h.assertTrue(result.consumesAction() && h.getLevel().getBlockEntity(newPos) instanceof LaserMachineBlockEntity, "actual mined item places a controller");
        // The support stone is removed after placement.
        h.getLevel().setBlockAndUpdate(clicked, Blocks.AIR.defaultBlockState());
        LaserMachineBlockEntity fresh = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(newPos);
        // Placing by hand must start the machine in shape 2 with both masks cleared.
        h.assertTrue(fresh.saveMachine(h.getLevel().registryAccess()).getInt("DeflectorShapeVersion") == 2 && fresh.inputMask() == 0 && fresh.outputMask() == 0, "normal item placement initializes shape2 and clears legacy modes");
        h.succeed();
    }
}

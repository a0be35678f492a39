/*
 * Game tests that build receiver shells block by block, check which layouts form in each facing,
 * and check beam damage against living entities placed at set offsets. The local helper turns
 * controller-relative offsets into world offsets for a facing, receiver uses it to write a 7×7×7
 * cube from either the SPHERE mask or the cubic setpiece predicate, and then reloads the core's
 * saved data without its pedestal-layout key. Beam tests go through damageAtNextEvenTick, which
 * waits for an even game tick, charges the emitter and runs one network step before the
 * assertions. The charged-migration test edits saved data, reloads it several times, and registers
 * an explosion listener that it removes again in a finally block.
 */
package dev.miveza.gametest;

import dev.miveza.api.LaserEvents;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.laser.LaserPartBlock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// Production-data proofs for the spherical shell and beam geometry.
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserGeometryGameTests {
    /// Independent row-major sphere masks use F housing, G neutral viewing panels, P port and C core.
    private static final String[][] SPHERE = {
        {".......", ".......", "..GFG..", "..FCF..", "..GFG..", ".......", "......."},
        {".......", ".GGFGG.", ".G...G.", ".F...F.", ".G...G.", ".GGFGG.", "......."},
        {"..GFG..", ".G...G.", "G.....G", "F.....F", "G.....G", ".G...G.", "..GFG.."},
        {"..FPF..", ".F...F.", "F.....F", "F.....F", "F.....F", ".F...F.", "..FFF.."},
        {"..GFG..", ".G...G.", "G.....G", "F.....F", "G.....G", ".G...G.", "..GFG.."},
        {".......", ".GGFGG.", ".G...G.", ".F...F.", ".G...G.", ".GGFGG.", "......."},
        {".......", ".......", "..GFG..", "..FFF..", "..GFG..", ".......", "......."}};

    /// Independent orientation map: rotates controller-local x/y/z offsets for the given facing.
    private static BlockPos local(Direction facing, int x, int y, int z) {
        // Each case is a linear map, so offsets can be added before or after rotating. NORTH
        // leaves them unchanged, and local y maps to the world axis the facing runs along, e.g. UP
        // sends (0, 3, 0) to (0, 0, -3).
        return switch (facing) {
            case NORTH -> new BlockPos(x, y, z);
            case SOUTH -> new BlockPos(-x, y, -z);
            case WEST -> new BlockPos(z, y, -x);
            case EAST -> new BlockPos(-z, y, x);
            case UP -> new BlockPos(-x, -z, -y);
            case DOWN -> new BlockPos(x, z, -y);
        };
    }

    /// Builds either the sphere or the old cubic shell without relying on production placement validation.
    private static LaserMachineBlockEntity receiver(
            final GameTestHelper h, final BlockPos controller, final Direction facing, final boolean sphere
    ) {
        // The core sits at local (0, -3, 0) from the centre in both masks, so the centre is three
        // local units above the controller and the core lands exactly on the controller position.
        final var center = controller.offset(local(facing, 0, 3, 0));
        for (int y = -3; y <= 3; y++) {
            for (int z = -3; z <= 3; z++) {
                for (int x = -3; x <= 3; x++) {
                    // The loop bounds -3..3 shift by 3 to indices 0..6, matching the seven layers
                    // (y), seven rows (z) and seven characters (x) of SPHERE.
                    final char part = sphere
                            ? SPHERE[y + 3][z + 3].charAt(x + 3)
                            : setpiece(x, y, z);
                    // Any character other than F, G, P or C becomes air, so every build rewrites
                    // all 343 cells, which clears the interior and overwrites any shell built
                    // there before. Only the core receives the facing.
                    final var block = switch (part) {
                        case 'F' -> ((LaserPartBlock) LaserContent.FRAME.get()).defaultBlockState();
                        case 'G' -> ((LaserPartBlock) LaserContent.GLASS.get()).defaultBlockState();
                        case 'P' -> ((LaserPartBlock) LaserContent.PORT.get()).defaultBlockState();
                        case 'C' -> LaserContent.machine(LaserKind.RECEIVER).defaultBlockState()
                                .setValue(LaserMachineBlock.FACING, facing);
                        default -> Blocks.AIR.defaultBlockState();
                    };
                    h.getLevel().setBlockAndUpdate(center.offset(local(facing, x, y, z)), block);
                }
            }
        }
        // The cast relies on the 'C' cell having placed a machine at the controller position.
        final var host = (LaserMachineBlockEntity) h.getLevel().getBlockEntity(controller);
        // Saving, deleting the pedestal-layout key and loading again leaves the host with state
        // that lacks that entry, whatever checkStructure or tick later derive from it.
        final var legacy = host.saveMachine(h.getLevel().registryAccess());
        legacy.remove("ReceiverPedestalLayout");
        host.loadMachine(legacy, h.getLevel().registryAccess());
        return host;
    }

    /// Independent old receiver predicate retained only to build former cubic data.
    private static char setpiece(final int x, final int y, final int z) {
        // Counts how many coordinates lie on the ±3 boundary: two or three give frame ribs (e.g.
        // (3, 3, 0) or (3, 3, 3)), one gives a glass face (e.g. (3, 0, 0)), and zero gives
        // interior air.
        final var edges = (Math.abs(x) == 3 ? 1 : 0) + (Math.abs(y) == 3 ? 1 : 0) + (Math.abs(z) == 3 ? 1 : 0);
        var part = edges >= 2 ? 'F' : edges == 1 ? 'G' : '.';
        // The core and port replace face cells, the bottom-centre glass and the north-centre
        // glass, so the cube places them at the same local spots as the sphere does.
        if (x == 0 && y == -3 && z == 0) {
            part = 'C';
        }
        if (x == 0 && y == 0 && z == -3) {
            part = 'P';
        }
        return part;
    }

    /// Independent spherical predicate forms from production data in every orientation, rejecting the non-shell corner.
    private static void sphereForms(final GameTestHelper h, final Direction facing) {
        // The relative position leaves room for the whole cube in the test area: the controller is
        // at y 4 and the shell spans three cells to either side of the centre on each axis.
        final var pos = h.absolutePos(new BlockPos(8, 4, 8));
        final var host = receiver(h, pos, facing, true);
        host.checkStructure();
        // The expected centre is recomputed through local, so a formed structure with a misplaced
        // centre still fails.
        h.assertTrue(host.formed() && host.center().equals(pos.offset(local(facing, 0, 3, 0))),
                "independent sphere fixture forms facing " + facing);
        // 7 * 7 * 7 = 343 means the required air cells count as members as well as the placed
        // blocks.
        h.assertTrue(host.structure().members().size() == 7 * 7 * 7,
                "sphere also reserves clear envelope cells against overlap");
        // Local (3, 3, 3) reads SPHERE[6][6].charAt(6), which is '.', so this frame fills a cell
        // the sphere needs to stay air.
        h.getLevel().setBlockAndUpdate(host.center().offset(local(facing, 3, 3, 3)), ((LaserPartBlock) LaserContent.FRAME.get()).defaultBlockState());
        // Here the tick, rather than a direct checkStructure call, has to notice the filled
        // corner.
        host.tick();
        h.assertTrue(!host.formed(), "cuboid corner cannot replace required sphere exterior air");
        h.succeed();
    }

    /**
     * The assertions run on an even game tick, and on the same call that charges the emitter.
     */
    private static void damageAtNextEvenTick(
            final GameTestHelper h, final LaserMachineBlockEntity source, final Runnable assertions
    ) {
        final var tick = h.getLevel().getGameTime();
        // An odd tick reschedules one tick later, so at most one retry occurs before the even
        // branch runs.
        if (tick % 2 != 0) {
            h.runAfterDelay(1, () -> damageAtNextEvenTick(h, source, assertions));
        } else {
            // The energy store is refilled right before firing, whatever the emitter held when the
            // fixture was built.
            source.energy().load(100_000L);
            // For example, tick 38 runs processEmitter and then tick, while tick 40, a multiple of
            // 20, runs only LaserNetwork.tick.
            if (tick % 20 != 0) {
                LaserNetwork.processEmitter(source);
            }
            LaserNetwork.tick(source);
            assertions.run();
        }
    }

    /**
     * The six facing tests differ only in the direction passed to sphereForms.
     */
    @GameTest(template = "laser_empty")
    public static void receiverSphereFacesNorth(final GameTestHelper h) {
        sphereForms(h, Direction.NORTH);
    }

    @GameTest(template = "laser_empty")
    public static void receiverSphereFacesSouth(final GameTestHelper h) {
        sphereForms(h, Direction.SOUTH);
    }

    @GameTest(template = "laser_empty")
    public static void receiverSphereFacesEast(final GameTestHelper h) {
        sphereForms(h, Direction.EAST);
    }

    @GameTest(template = "laser_empty")
    public static void receiverSphereFacesWest(final GameTestHelper h) {
        sphereForms(h, Direction.WEST);
    }

    @GameTest(template = "laser_empty")
    public static void receiverSphereFacesUp(final GameTestHelper h) {
        sphereForms(h, Direction.UP);
    }

    @GameTest(template = "laser_empty")
    public static void receiverSphereFacesDown(final GameTestHelper h) {
        sphereForms(h, Direction.DOWN);
    }

    /// Independent production rendering predicate suppresses only coincident viewing-surface faces.
    @GameTest(template = "laser_empty")
    public static void adjacentLaserGlassHidesOnlyItsInternalFaces(final GameTestHelper h) {
        final var glass = ((LaserPartBlock) LaserContent.GLASS.get()).defaultBlockState();
        // skipRendering is checked in one direction only; glass next to glass hides the shared
        // face, while glass facing air does not.
        h.assertTrue(glass.skipRendering(glass, Direction.EAST),
                "adjacent glass panels merge into a clear spherical surface");
        h.assertTrue(!glass.skipRendering(Blocks.AIR.defaultBlockState(), Direction.EAST),
                "outer transparent faces remain visible");
        final var frame = ((LaserPartBlock) LaserContent.FRAME.get()).defaultBlockState();
        // Frame next to frame keeps its face, so the culling applies to glass alone.
        h.assertTrue(!frame.skipRendering(frame, Direction.EAST),
                "glass face suppression does not alter rib rendering");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void legacyCubeCannotFormNewReceiver(final GameTestHelper h) {
        // A cubic cage at relative (8, 2, 8) facing WEST must not form through checkStructure.
        final var host = receiver(h, h.absolutePos(new BlockPos(8, 2, 8)), Direction.WEST, false);
        host.checkStructure();
        h.assertTrue(!host.formed(), "former cubic glass cage is no longer a valid new receiver");
        h.succeed();
    }

    /// Independent charged-safety predicate recognises an upgraded legacy cage, rearms only from sphere data, and never erases stored resources.
    @GameTest(template = "laser_empty")
    public static void legacyChargedReceiverPausesUntilRebuiltWithoutLosingPaidState(final GameTestHelper h) {
        final var pos = h.absolutePos(new BlockPos(8, 2, 8));
        final var host = receiver(h, pos, Direction.WEST, false);
        // Seeds energy, particles and two nether stars so the assertions below can tell whether
        // any of them were lost.
        host.energy().load(1_024_000_000_000L);
        host.particles().load(7);
        host.fuelInput().insertItem(0, new ItemStack(Items.NETHER_STAR, 2), false);
        final var old = host.saveMachine(h.getLevel().registryAccess());
        // The edited save drops the shape-version and rebuild-pending keys, marks a structure as
        // present and sets fuel clocks, and loading it puts the host in that state before its
        // first tick.
        old.remove("ReceiverShapeVersion");
        old.remove("ReceiverRebuildPending");
        old.putBoolean("HadStructure", true);
        old.putInt("FuelRemaining", 72);
        old.putInt("ParticleRemaining", 12);
        old.putString("ActiveFuel", "overload_sim:nether_star");
        host.loadMachine(old, h.getLevel().registryAccess());
        host.tick();
        // The first tick must park the machine with status receiver_rebuild_required instead of
        // exploding or forming.
        h.assertTrue(!host.formed() && !host.explosionTriggered()
                        && host.status().equals("receiver_rebuild_required"),
                "upgraded legacy cage parks safely and requests spherical rebuild");
        h.assertTrue(host.energy().stored() == 1_024_000_000_000L
                        && host.particles().stored() == 7
                        && host.fuelInput().getStackInSlot(0).getCount() == 2
                        && host.fuelRemaining() == 72 && host.particleRemaining() == 12,
                "upgrade preserves resources, consumables and paid clocks");
        // A second save and reload followed by a tick must still neither explode nor use up
        // particles.
        final var parked = host.saveMachine(h.getLevel().registryAccess());
        host.loadMachine(parked, h.getLevel().registryAccess());
        host.tick();
        h.assertTrue(!host.explosionTriggered() && host.particles().stored() == 7,
                "saved pending rebuild remains safe after another reload");

        // Rebuilding at the same position writes the sphere over the cube; the test keeps using
        // host, which relies on the core cell receiving an identical state.
        receiver(h, pos, Direction.WEST, true);
        host.checkStructure();
        h.assertTrue(host.formed() && host.particles().stored() == 7 && host.fuelRemaining() == 72,
                "spherical rebuild rearms containment without erasing saved resources");
        // After a reload round trip the sphere must form again from its saved state.
        final var current = host.saveMachine(h.getLevel().registryAccess());
        host.loadMachine(current, h.getLevel().registryAccess());
        host.checkStructure();
        final var explosions = new AtomicInteger();
        // The listener counts BeforeExplosion events at this controller only and cancels each one,
        // so the check causes no real explosion.
        final Consumer<LaserEvents.BeforeExplosion> listener = event -> {
            if (event.position.equals(pos)) {
                explosions.incrementAndGet();
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            // The offset (2, 4, 2) from the controller is centre + (2, 1, 2); for WEST that is
            // local (-2, 1, 2), which is SPHERE[4][5].charAt(1) = 'G', a shell panel.
            h.getLevel().setBlockAndUpdate(pos.above(3).east(2).south(2).above(), Blocks.AIR.defaultBlockState());
            host.checkStructure();
            // Exactly one event is expected while particles are still stored.
            h.assertTrue(explosions.get() == 1,
                    "a migrated sphere still applies charged containment-break safety");
        } finally {
            // The finally block unregisters the listener and empties the particle store even if an
            // assertion throws.
            NeoForge.EVENT_BUS.unregister(listener);
            host.particles().load(0);
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty", timeoutTicks = 20)
    public static void ordinaryBeamDamagesAcrossThreeBlockDiameter(final GameTestHelper h) {
        // The emitter is built by the shared machine fixture; the cows sit at x 11 in the path and
        // are given offsets only on y and z from the source centre.
        final var source = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(4, 5, 8)), LaserKind.EMITTER, Direction.WEST);
        source.checkStructure();
        final var inside = h.spawn(EntityType.COW, new BlockPos(11, 5, 10));
        inside.setNoAi(true);
        inside.setNoGravity(true);
        // The inside cow moves 1.7 sideways from the centre, while the outside cow keeps its spawn
        // block one row further on z.
        inside.setPos(inside.getX(), inside.getY(), source.center().getZ() + 1.7);
        final var outside = h.spawn(EntityType.COW, new BlockPos(11, 5, 11));
        outside.setNoAi(true);
        outside.setNoGravity(true);
        final var corner = h.spawn(EntityType.COW, new BlockPos(11, 7, 10));
        corner.setNoAi(true);
        corner.setNoGravity(true);
        // The corner cow is offset 1.7 up and 2.2 sideways at once, so it sits diagonally off the
        // beam's centre line.
        corner.setPos(corner.getX(), source.center().getY() + 1.7, source.center().getZ() + 2.2);
        // Health readings taken before firing let the callback detect damage by simple comparison.
        final var before = inside.getHealth();
        final var outsideBefore = outside.getHealth();
        final var cornerBefore = corner.getHealth();

        damageAtNextEvenTick(h, source, () -> {
            h.assertTrue(source.formed() && !source.segments().isEmpty(), "ordinary test emits a valid paid beam");
            // Hitting the segment's bounding box is checked separately from damage, so a failure
            // shows whether the geometry or the damage step is at fault.
            h.assertTrue(source.segments().stream().anyMatch(s -> s.intersects(inside.getBoundingBox())),
                    "ordinary test entity intersects the real segment");
            h.assertTrue(inside.getHealth() < before, "a living entity inside the three-block-wide beam takes damage");
            h.assertTrue(outside.getHealth() == outsideBefore, "an entity beyond its circular radius remains safe");
            h.assertTrue(corner.getHealth() == cornerBefore, "square search bounds do not damage entities beyond the circular beam");
            // Removing the cows and disabling the source stops the beam and clears the entities
            // once the assertions pass.
            inside.discard();
            outside.discard();
            corner.discard();
            source.setEnabled(false);
            h.succeed();
        });
    }

    @GameTest(template = "laser_empty", timeoutTicks = 20)
    public static void focusedBeamDamageContractsTowardCore(final GameTestHelper h) {
        // The emitter and the focus both face WEST; the focus is built lower at relative (9, 2,
        // 10), and the cows are placed relative to its centre.
        final var source = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(3, 5, 10)), LaserKind.EMITTER, Direction.WEST);
        final var focus = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(9, 2, 10)), LaserKind.FOCUS, Direction.WEST);
        source.checkStructure();
        focus.checkStructure();
        final var near = h.spawn(EntityType.COW, new BlockPos(11, 5, 11));
        near.setNoAi(true);
        near.setNoGravity(true);
        final var far = h.spawn(EntityType.COW, new BlockPos(15, 5, 11));
        far.setNoAi(true);
        far.setNoGravity(true);
        // Both cows share the same 1.7 sideways offset from the focus centre and differ only in x,
        // 11 against 15, so only their position along the taper differs.
        near.setPos(near.getX(), near.getY(), focus.center().getZ() + 1.7);
        far.setPos(far.getX(), far.getY(), focus.center().getZ() + 1.7);
        final var nearBefore = near.getHealth();
        final var farBefore = far.getHealth();

        // The stone sits diagonally beside the focus centre, one east and one south, and has to
        // survive the damage step.
        final var side = focus.center().east().south();
        h.getLevel().setBlockAndUpdate(side, Blocks.STONE.defaultBlockState());
        damageAtNextEvenTick(h, source, () -> {
            // Requires a focused segment that touches the near cow, so a plain segment cannot
            // satisfy the check.
            h.assertTrue(source.segments().stream().anyMatch(s -> s.focused() && s.intersects(near.getBoundingBox())),
                    "focus test entity intersects the real tapered segment");
            // The near cow must lose health while the far cow, at the same radial offset, keeps
            // all of it.
            h.assertTrue(near.getHealth() < nearBefore && far.getHealth() == farBefore,
                    "wide focus entrance harms while its narrow endpoint excludes the same radial offset");
            h.assertTrue(h.getLevel().getBlockState(side).is(Blocks.STONE),
                    "wider visuals and entity damage do not broaden the existing block-destruction path");
            near.discard();
            far.discard();
            source.setEnabled(false);
            h.succeed();
        });
    }
}

/*
 * Game tests for laser-instrument construction projections and for the simulation chamber's size
 * choice and preview. The laser tests are pure geometry. They feed
 * `LaserStructureGeometry.template` output through `ConstructionProjectionGeometry.laserCells` at
 * one fixed anchor and check which offsets appear, with which `Part`, and how many of each. The
 * chamber tests place a controller block in the test structure and drive
 * `MultiblockSimulationMenu` through a fake player. They round-trip the controller through
 * `saveMachine`/`loadMachine`, and compare `SimulationAutoConstruction` previews with its
 * construction plan and with `SimulationStructureValidator` run on a built shell. Each test
 * finishes with `h.succeed()` after its assertions, and the only shared state is the anchor
 * constant and the `clear` helper.
 */
package dev.miveza.gametest;

import com.mojang.authlib.GameProfile;

import dev.miveza.construction.ConstructionProjectionGeometry;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserStructureGeometry;
import dev.miveza.laser.LaserStructureGeometry.Part;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.MultiblockSimulationMenu;
import dev.miveza.multiblock.SimulationAutoConstruction;
import dev.miveza.multiblock.SimulationControllerBlock;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.multiblock.SimulationStructureValidator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the `overload_sim` namespace, and with prefixing turned off the
 * template name `empty` is used as written rather than combined with the class name.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class ConstructionProjectionGameTests {
    /**
     * Absolute anchor for every laser projection test; those tests never read or write the world,
     * so it need not lie inside the test structure, and every assertion is an offset from it.
     */
    private static final BlockPos LASER_CONTROLLER = new BlockPos(37, 64, -21);

    @GameTest(template = "empty")
    public static void emitterProjectionPlacesSourceAndExitInEachWorldDirection(GameTestHelper h) {
        // Parallel to `facings` below: entry i is where the source must land for `facings[i]`, two
        // blocks from the controller on the side opposite the facing; for WEST (i = 4) the source
        // is at +2 X.
        BlockPos[] sourceOffsets = {
                new BlockPos(0, 2, 0), new BlockPos(0, -2, 0),
                new BlockPos(0, 0, 2), new BlockPos(0, 0, -2),
                new BlockPos(2, 0, 0), new BlockPos(-2, 0, 0)
        };
        // Exit port offsets follow the same rule four blocks out, so for WEST the exit is at +4 X,
        // directly beyond the source.
        BlockPos[] exitOffsets = {
                new BlockPos(0, 4, 0), new BlockPos(0, -4, 0),
                new BlockPos(0, 0, 4), new BlockPos(0, 0, -4),
                new BlockPos(4, 0, 0), new BlockPos(-4, 0, 0)
        };
        Direction[] facings = {
                Direction.DOWN, Direction.UP, Direction.NORTH,
                Direction.SOUTH, Direction.WEST, Direction.EAST
        };
        // The two-argument `template(kind, facing)` overload is used here, unlike the three- and
        // four-argument forms in later tests.
        for (int i = 0; i < facings.length; i++) {
            Map<BlockPos, Part> cells = ConstructionProjectionGeometry.laserCells(
                    LASER_CONTROLLER,
                    LaserStructureGeometry.template(
                            LaserKind.EMITTER,
                            facings[i]
                    )
            );
            // A missing key gives `null`, which compares unequal to `Part.SOURCE`, so an absent
            // cell fails the assertion instead of throwing.
            h.assertTrue(
                    cells.get(LASER_CONTROLLER.offset(
                            sourceOffsets[i]
                    )) == Part.SOURCE,
                    "projected emitter source follows "
                            + facings[i]
            );
            h.assertTrue(
                    cells.get(LASER_CONTROLLER.offset(
                            exitOffsets[i]
                    )) == Part.PORT,
                    "projected emitter exit follows "
                            + facings[i]
            );
            // The controller position already holds a block, so the projection must leave it out
            // for every facing.
            h.assertTrue(
                    !cells.containsKey(LASER_CONTROLLER),
                    "the existing emitter controller is omitted"
            );
            // Cells the template marks as `AIR` belong to the envelope but must not appear in the
            // projected map.
            h.assertTrue(
                    !cells.containsValue(Part.AIR),
                    "empty emitter envelope stays invisible"
            );
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void receiverProjectionIncludesBothPedestalLayersAndKeepsHistoricalAnchorSeparate(
            GameTestHelper h
    ) {
        // `facings` and `rearLowerCorners` are indexed together; entry i is the pedestal corner
        // that must be `FRAME` for `facings[i]`.
        Direction[] facings = {
                Direction.DOWN, Direction.UP, Direction.NORTH,
                Direction.SOUTH, Direction.WEST, Direction.EAST
        };
        // Worked case for NORTH (i = 2): (-3, -1, 6) is one block below the controller, three to
        // the west and six to the south, the side away from the facing.
        BlockPos[] rearLowerCorners = {
                new BlockPos(-3, 6, 1), new BlockPos(3, -6, 1),
                new BlockPos(-3, -1, 6), new BlockPos(3, -1, -6),
                new BlockPos(6, -1, 3), new BlockPos(-6, -1, -3)
        };
        for (int i = 0; i < facings.length; i++) {
            Map<BlockPos, Part> pedestal =
                    ConstructionProjectionGeometry.laserCells(
                            LASER_CONTROLLER,
                            LaserStructureGeometry.template(
                                    LaserKind.RECEIVER,
                                    facings[i],
                                    true
                            )
                    );
            // 195 = 138 frames + 56 glass + 1 port, so together these assertions allow no other
            // visible part kind in the full receiver.
            h.assertTrue(
                    pedestal.size() == 195,
                    "full receiver construction excludes only its existing controller"
            );
            h.assertTrue(
                    pedestal.values().stream()
                            .filter(part -> part == Part.FRAME)
                            .count() == 138L,
                    "both pedestal layers and spherical ribs require 138 frames"
            );
            h.assertTrue(
                    pedestal.values().stream()
                            .filter(part -> part == Part.GLASS)
                            .count() == 56L,
                    "receiver shell requires 56 glass cells"
            );
            h.assertTrue(
                    pedestal.values().stream()
                            .filter(part -> part == Part.PORT)
                            .count() == 1L,
                    "receiver shell has a single optical entry"
            );
            h.assertTrue(
                    pedestal.get(LASER_CONTROLLER.offset(
                            rearLowerCorners[i]
                    )) == Part.FRAME,
                    "rear lower pedestal corner follows "
                            + facings[i]
            );
            // The same kind and facing with the flag `false` must project a different, smaller
            // cell set of 97.
            Map<BlockPos, Part> historical =
                    ConstructionProjectionGeometry.laserCells(
                            LASER_CONTROLLER,
                            LaserStructureGeometry.template(
                                    LaserKind.RECEIVER,
                                    facings[i],
                                    false
                            )
                    );
            h.assertTrue(
                    historical.size() == 97,
                    "historical receiver keeps its original controller anchor"
            );
        }
        // NORTH is rebuilt to check fixed offsets whose direction-dependence is already covered by
        // the loop above.
        Map<BlockPos, Part> north =
                ConstructionProjectionGeometry.laserCells(
                        LASER_CONTROLLER,
                        LaserStructureGeometry.template(
                                LaserKind.RECEIVER,
                                Direction.NORTH,
                                true
                        )
                );
        h.assertTrue(
                north.get(LASER_CONTROLLER.offset(-3, -1, 6))
                        == Part.FRAME,
                "rear lower pedestal corner is projected"
        );
        h.assertTrue(
                north.get(LASER_CONTROLLER.offset(3, 0, 0))
                        == Part.FRAME,
                "front upper pedestal corner is projected"
        );
        h.assertTrue(
                north.get(LASER_CONTROLLER.offset(0, 4, 0))
                        == Part.PORT,
                "receiver entry is four blocks above its front controller"
        );
        h.assertTrue(
                !north.containsKey(LASER_CONTROLLER.offset(0, 4, 3)),
                "empty sphere center stays invisible"
        );
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void everyInstrumentProjectsOnlyItsPhysicalConstructionFootprint(
            GameTestHelper h
    ) {
        // `kinds` and `visibleCounts` are parallel; each expected count must hold for all six
        // facings, so turning a template never adds or drops cells.
        LaserKind[] kinds = {
                LaserKind.EMITTER,
                LaserKind.CONSTRAINT,
                LaserKind.ENHANCEMENT,
                LaserKind.BURST,
                LaserKind.DEFLECTOR,
                LaserKind.FOCUS,
                LaserKind.CORE,
                LaserKind.RECEIVER
        };
        // CORE expects 0, meaning every cell of its template is the controller or reserved air;
        // RECEIVER's 195 matches the earlier pedestal test.
        int[] visibleCounts = {38, 15, 15, 15, 97, 15, 0, 195};
        for (int i = 0; i < kinds.length; i++) {
            // All six directions are covered here, including UP and DOWN, not just the horizontal
            // ones.
            for (Direction facing : Direction.values()) {
                Map<BlockPos, Part> cells =
                        ConstructionProjectionGeometry
                                .laserCells(
                                        LASER_CONTROLLER,
                                        LaserStructureGeometry
                                                .template(
                                                        kinds[i],
                                                        facing,
                                                        true
                                                )
                                );
                h.assertTrue(
                        cells.size() == visibleCounts[i],
                        "visible footprint for "
                                + kinds[i]
                                + " facing "
                                + facing
                );
                // Filtering is by `Part` value, not only by position, so no `CONTROLLER` cell may
                // appear anywhere in the result.
                h.assertTrue(
                        !cells.containsValue(
                                Part.CONTROLLER
                        ),
                        "existing controllers stay invisible"
                );
                h.assertTrue(
                        !cells.containsValue(
                                Part.AIR
                        ),
                        "reserved air stays invisible"
                );
            }
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void deflectorProjectionTracksHorizontalPortsAndLegacyAnchors(
            GameTestHelper h
    ) {
        // The port and top offsets checked below are fixed for every facing, so the deflector's
        // four side ports and its top stay in place however it is turned.
        for (Direction facing : Direction.values()) {
            Map<BlockPos, Part> cells =
                    ConstructionProjectionGeometry.laserCells(
                            LASER_CONTROLLER,
                            LaserStructureGeometry.template(
                                    LaserKind.DEFLECTOR,
                                    facing,
                                    false,
                                    false
                            )
                    );
            // Ports sit three blocks out along ±X and ±Z at height +3, and the count check rules
            // out any extra port beyond those four.
            h.assertTrue(
                    cells.values().stream()
                            .filter(part -> part == Part.PORT)
                            .count() == 4L,
                    "new deflector projects exactly four side ports"
            );
            h.assertTrue(
                    cells.get(LASER_CONTROLLER.offset(3, 3, 0))
                            == Part.PORT,
                    "east deflector port is projected"
            );
            h.assertTrue(
                    cells.get(LASER_CONTROLLER.offset(-3, 3, 0))
                            == Part.PORT,
                    "west deflector port is projected"
            );
            h.assertTrue(
                    cells.get(LASER_CONTROLLER.offset(0, 3, 3))
                            == Part.PORT,
                    "south deflector port is projected"
            );
            h.assertTrue(
                    cells.get(LASER_CONTROLLER.offset(0, 3, -3))
                            == Part.PORT,
                    "north deflector port is projected"
            );
            h.assertTrue(
                    cells.get(LASER_CONTROLLER.offset(0, 6, 0))
                            == Part.FRAME,
                    "deflector top is a structural frame"
            );

            // The other shell must contain five `PORT` cells after the controller is removed, one
            // more than the current shell.
            Map<BlockPos, Part> historical =
                    ConstructionProjectionGeometry.laserCells(
                            LASER_CONTROLLER,
                            LaserStructureGeometry.template(
                                    LaserKind.DEFLECTOR,
                                    facing,
                                    false,
                                    true
                            )
                    );
            h.assertTrue(
                    historical.values().stream()
                            .filter(part -> part == Part.PORT)
                            .count() == 5L,
                    "historical shell keeps five non-controller port cells"
            );
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void projectionRejectsOversizedTemplatesAndSnapshotsMutablePositions(
            GameTestHelper h
    ) {
        // 600 frame cells in a row along +X is a template large enough that `laserCells` must
        // refuse it.
        LinkedHashMap<BlockPos, Part> tooLarge =
                new LinkedHashMap<>();
        for (int i = 1; i <= 600; i++) {
            tooLarge.put(
                    new BlockPos(i, 0, 0),
                    Part.FRAME
            );
        }
        boolean rejected = false;
        // Only `IllegalArgumentException` sets the flag; any other exception escapes and fails the
        // test on its own.
        try {
            ConstructionProjectionGeometry.laserCells(
                    LASER_CONTROLLER,
                    tooLarge
            );
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        h.assertTrue(
                rejected,
                "oversized arbitrary projection templates are rejected"
        );

        // A mutable position is used as a map key so that changing it after the call can show
        // whether `laserCells` kept a reference or its own positions.
        BlockPos.MutableBlockPos offset =
                new BlockPos.MutableBlockPos(
                        1,
                        2,
                        3
                );
        LinkedHashMap<BlockPos, Part> template =
                new LinkedHashMap<>();
        template.put(
                offset,
                Part.FRAME
        );
        // The expected cell is (37, 64, -21) + (1, 2, 3) = (38, 66, -18).
        Map<BlockPos, Part> cells =
                ConstructionProjectionGeometry
                        .laserCells(
                                LASER_CONTROLLER,
                                template
                        );
        // Changing the key and then emptying the input map must not affect the returned map in any
        // way.
        offset.set(9, 9, 9);
        template.clear();
        h.assertTrue(
                cells.get(LASER_CONTROLLER.offset(
                        1,
                        2,
                        3
                )) == Part.FRAME,
                "input position and map changes cannot move an active projection cell"
        );
        // Mutation is tested by calling `clear` and requiring `UnsupportedOperationException`; if
        // `clear` succeeds, the flag stays false and the assertion fails.
        boolean immutable = false;
        try {
            cells.clear();
        } catch (UnsupportedOperationException expected) {
            immutable = true;
        }
        h.assertTrue(
                immutable,
                "projection cell snapshots are immutable"
        );
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void selectedChamberSizeSurvivesMenuCloseReopenAndControllerSave(
            GameTestHelper h
    ) {
        // Relative (3, 1, 2) inside the test structure is turned into a world position before
        // placing the block.
        BlockPos controller = h.absolutePos(new BlockPos(3, 1, 2));
        BlockState state = MultiblockContent.CONTROLLER.get()
                .defaultBlockState()
                .setValue(
                        SimulationControllerBlock.FACING,
                        Direction.NORTH
                );
        // Placing the controller state creates its block entity, which is then cast to the
        // simulation controller type that the menu is built on.
        h.getLevel().setBlockAndUpdate(controller, state);
        SimulationControllerBlockEntity host =
                (SimulationControllerBlockEntity) h.getLevel()
                        .getBlockEntity(controller);
        // A random UUID gives each run its own fake player; the name only labels it.
        FakePlayer player = FakePlayerFactory.get(
                h.getLevel(),
                new GameProfile(
                        UUID.randomUUID(),
                        "projection-size"
                )
        );
        player.setPos(controller.getCenter());

        MultiblockSimulationMenu menu =
                new MultiblockSimulationMenu(
                        1,
                        player.getInventory(),
                        host
                );
        // Setting `containerMenu` makes this menu the player's open menu, as if the player had
        // opened it.
        player.containerMenu = menu;
        menu.receiveClientAction(
                "simulationSize",
                "7"
        );
        h.assertTrue(
                menu.buildSize == 7,
                "the active menu accepts the selected seven-block chamber"
        );
        player.closeContainer();

        menu.receiveClientAction(
                "simulationSize",
                "3"
        );
        // A new menu built on the same host reads 7, so the chosen size is kept by the controller,
        // not by the menu object.
        MultiblockSimulationMenu reopened =
                new MultiblockSimulationMenu(
                        2,
                        player.getInventory(),
                        host
                );
        h.assertTrue(
                reopened.buildSize == 7,
                "closing for a projection and reopening preserves size seven"
        );

        player.containerMenu = reopened;
        // `broadcastChanges` pushes the menu's synced values, and the size must still read 7
        // afterwards.
        reopened.broadcastChanges();
        h.assertTrue(
                reopened.buildSize == 7,
                "initial GUI synchronization sends the controller's saved choice"
        );
        player.closeContainer();

        // Save first, then replace the block with air and put it back, which leaves a new block
        // entity holding only what `loadMachine` restores.
        CompoundTag saved =
                host.saveMachine(h.getLevel().registryAccess());
        h.getLevel().setBlockAndUpdate(
                controller,
                Blocks.AIR.defaultBlockState()
        );
        h.getLevel().setBlockAndUpdate(controller, state);
        SimulationControllerBlockEntity restored =
                (SimulationControllerBlockEntity) h.getLevel()
                        .getBlockEntity(controller);
        restored.loadMachine(
                saved,
                h.getLevel().registryAccess()
        );
        MultiblockSimulationMenu restoredMenu =
                new MultiblockSimulationMenu(
                        3,
                        player.getInventory(),
                        restored
                );
        h.assertTrue(
                restoredMenu.buildSize == 7,
                "a fresh controller restored from saved NBT retains size seven"
        );
        // The fake player is discarded so it does not stay in the level after the test.
        player.discard();
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void chamberSelectionRejectsInvalidActionsAndClampsSavedValues(
            GameTestHelper h
    ) {
        BlockPos controller = h.absolutePos(new BlockPos(3, 1, 2));
        h.getLevel().setBlockAndUpdate(
                controller,
                MultiblockContent.CONTROLLER.get()
                        .defaultBlockState()
        );
        SimulationControllerBlockEntity host =
                (SimulationControllerBlockEntity) h.getLevel()
                        .getBlockEntity(controller);
        FakePlayer player = FakePlayerFactory.get(
                h.getLevel(),
                new GameProfile(
                        UUID.randomUUID(),
                        "projection-size-bounds"
                )
        );
        player.setPos(controller.getCenter());
        MultiblockSimulationMenu menu =
                new MultiblockSimulationMenu(
                        1,
                        player.getInventory(),
                        host
                );
        player.containerMenu = menu;

        // 7 is a valid choice; each later action is invalid in one way: too low, too high, not a
        // number, or sent from too far away.
        menu.receiveClientAction(
                "simulationSize",
                "7"
        );
        menu.receiveClientAction(
                "simulationSize",
                "2"
        );
        menu.receiveClientAction(
                "simulationSize",
                "8"
        );
        menu.receiveClientAction(
                "simulationSize",
                "null"
        );
        // Moved nine blocks along X from the controller's centre; the valid size 4 sent from here
        // must be ignored.
        player.setPos(controller.getCenter().add(9.0, 0.0, 0.0));
        menu.receiveClientAction(
                "simulationSize",
                "4"
        );
        player.setPos(controller.getCenter());
        // A new menu still reads 7, so none of the five later actions changed the stored size.
        h.assertTrue(
                new MultiblockSimulationMenu(
                        2,
                        player.getInventory(),
                        host
                ).buildSize == 7,
                "invalid, null and out-of-range menu actions cannot overwrite the controller's selected size"
        );
        player.closeContainer();

        RegistryAccess registry =
                h.getLevel().registryAccess();
        CompoundTag saved =
                host.saveMachine(registry);
        saved.putInt("SelectedBuildSize", -10);
        host.loadMachine(saved, registry);
        h.assertTrue(
                new MultiblockSimulationMenu(
                        3,
                        player.getInventory(),
                        host
                ).buildSize == 3,
                "saved sizes below the supported range clamp to three"
        );
        saved.putInt("SelectedBuildSize", 99);
        host.loadMachine(saved, registry);
        h.assertTrue(
                new MultiblockSimulationMenu(
                        4,
                        player.getInventory(),
                        host
                ).buildSize == 7,
                "saved sizes above the supported range clamp to seven"
        );
        saved.putString("SelectedBuildSize", "7");
        host.loadMachine(saved, registry);
        h.assertTrue(
                new MultiblockSimulationMenu(
                        5,
                        player.getInventory(),
                        host
                ).buildSize == 3,
                "malformed non-integer saved choices safely default to size three"
        );
        saved.remove("SelectedBuildSize");
        host.loadMachine(saved, registry);
        h.assertTrue(
                new MultiblockSimulationMenu(
                        6,
                        player.getInventory(),
                        host
                ).buildSize == 3,
                "older saved controllers without a choice default to size three"
        );
        player.discard();
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void chamberPreviewShowsExactShellForEverySizeAndFacing(
            GameTestHelper h
    ) {
        // size, controller offset along the front edge, frames, glass, visible cells.
        int[][] fixtures = {
            {3, 1, 20, 4, 24},
            {4, 1, 35, 16, 51},
            {5, 2, 52, 36, 88},
            {6, 2, 71, 64, 135},
            {7, 3, 92, 100, 192}
        };
        // All fixtures share this lower corner; each facing places the controller so that
        // `previewMin` must resolve back to it.
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        Block glass = BuiltInRegistries.BLOCK.get(
            ResourceLocation.parse("ae2:quartz_vibrant_glass")
        );

        for (int[] fixture : fixtures) {
            // Only the four horizontal facings are tried, in the order
            // `Direction.Plane.HORIZONTAL` yields them.
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // The previous iteration built a full shell here, so the space is cleared before
                // placing the next controller.
                clear(h, min);
                int size = fixture[0];
                // The controller is put on the front face at floor level, `fixture[1]` along that
                // edge; for size 5 facing EAST it lands at min + (4, 0, 2).
                BlockPos controller = switch (facing) {
                    case NORTH -> min.offset(fixture[1], 0, 0);
                    case SOUTH -> min.offset(fixture[1], 0, size - 1);
                    case WEST -> min.offset(0, 0, fixture[1]);
                    case EAST -> min.offset(size - 1, 0, fixture[1]);
                    // `HORIZONTAL` yields only the four handled directions, so this branch is
                    // reached only if that set changes.
                    default -> throw new IllegalArgumentException("horizontal fixture");
                };
                h.getLevel().setBlockAndUpdate(controller,
                    MultiblockContent.CONTROLLER.get().defaultBlockState()
                        .setValue(SimulationControllerBlock.FACING, facing));
                SimulationControllerBlockEntity host =
                    (SimulationControllerBlockEntity) h.getLevel()
                        .getBlockEntity(controller);

                Map<BlockPos, BlockState> template =
                    SimulationAutoConstruction.previewTemplate(controller, facing, size);
                h.assertTrue(
                    SimulationAutoConstruction.previewMin(controller, facing, size)
                        .equals(min),
                    "preview preserves the front bottom controller anchor for "
                        + size + " facing " + facing
                );
                // The template covers the whole cube, air included: 27 cells for size 3 and 343
                // for size 7.
                h.assertTrue(template.size() == size * size * size,
                    "preview retains the bounded air envelope");
                h.assertTrue(template.values().stream()
                        .filter(state -> state.is(MultiblockContent.FRAME.get()))
                        .count() == fixture[2],
                    "preview has the required frame count for size " + size);
                h.assertTrue(template.values().stream()
                        .filter(state -> state.is(glass))
                        .count() == fixture[3],
                    "preview has the required glass count for size " + size);
                // The counts fit this breakdown: for size 5, 125 cells minus 27 interior cells,
                // minus 9 inner floor cells, minus the controller leaves 88 visible, made up of 36
                // glass and 52 frames.
                h.assertTrue(
                    template.entrySet().stream()
                        .filter(entry -> !entry.getKey().equals(controller)
                            && !entry.getValue().isAir())
                        .count() == fixture[4],
                    "visible preview skips the existing controller, floor upgrades and interior air");
                // An open floor, a solid roof and transparent sides are distinct roles.
                h.assertTrue(template.get(min.offset(1, 0, 1)).isAir()
                        && template.get(min.offset(1, size - 1, 1))
                            .is(MultiblockContent.FRAME.get())
                        && template.get(min.offset(1, 1, 0)).is(glass),
                    "open floor, solid roof and transparent sides have distinct roles");
                // The preview and the empty-world construction plan use the same cells.
                h.assertTrue(template.equals(SimulationAutoConstruction
                        .plan(host, size).cells()),
                    "empty-world construction and preview use the same cells");

                // Every cell except the controller is placed, air included; skipping the
                // controller keeps `host`, the block entity the validator is given.
                template.forEach((cellPos, state) -> {
                    if (!cellPos.equals(controller)) {
                        h.getLevel().setBlockAndUpdate(cellPos, state);
                    }
                });
                // The validator checks the blocks now in the world against `min` and `size`, and
                // its error text goes into the assertion message.
                SimulationStructureValidator.Result validated =
                    SimulationStructureValidator.validate(host, min, size);
                h.assertTrue(validated.valid(),
                    "the projected shell validates independently: " + validated.error());
            }
        }
        // One last wipe so the final shell does not remain in the test structure.
        clear(h, min);
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void previewGeometryDoesNotLoadChunksOrChangeBlocks(
        GameTestHelper h
    ) {
        // A stone witness block lets the test detect any world write made by the preview.
        BlockPos witness = h.absolutePos(new BlockPos(2, 1, 2));
        h.getLevel().setBlockAndUpdate(
            witness,
            Blocks.STONE
                .defaultBlockState()
        );
        BlockState before = h.getLevel().getBlockState(witness);
        // A million blocks east and north of the witness; `>> 4` floors to chunk coordinates, so z
        // = -999,990 maps to chunk -62500, not -62499.
        BlockPos distant = witness.offset(1_000_000, 0, -1_000_000);
        int chunkX = distant.getX() >> 4;
        int chunkZ = distant.getZ() >> 4;
        // The chunk must start unloaded, or the later `hasChunk` check could not show that the
        // preview avoided loading it.
        h.assertTrue(
            !h.getLevel().getChunkSource()
                .hasChunk(chunkX, chunkZ),
            "distant fixture starts unloaded"
        );
        Map<BlockPos, BlockState> template =
            SimulationAutoConstruction.previewTemplate(
                distant,
                Direction.EAST,
                7
            );
        // 343 = 7³, and the anchor cell itself holds the controller block, so the preview includes
        // the controller even though nothing exists there.
        h.assertTrue(
            template.size() == 343
                && template.get(distant).is(
                    MultiblockContent.CONTROLLER.get()
                ),
            "read-only geometry can describe an unloaded position"
        );
        h.assertTrue(
            !h.getLevel().getChunkSource()
                .hasChunk(chunkX, chunkZ),
            "preview does not load its distant chunk"
        );
        h.assertTrue(
            h.getLevel().getBlockState(witness).equals(before),
            "preview has no world placement side effects"
        );
        boolean immutable = false;
        try {
            template.clear();
        } catch (UnsupportedOperationException expected) {
            immutable = true;
        }
        h.assertTrue(
            immutable,
            "callers cannot mutate the shared preview template"
        );
        h.succeed();
    }

    /**
     * Sets a 7×7×7 cube above and beyond `min` to air; 7 is the largest fixture size, so this
     * covers every shell built above.
     */
    private static void clear(GameTestHelper h, BlockPos min) {
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                for (int z = 0; z < 7; z++) {
                    h.getLevel().setBlockAndUpdate(
                        min.offset(x, y, z),
                        Blocks.AIR.defaultBlockState()
                    );
                }
            }
        }
    }
}

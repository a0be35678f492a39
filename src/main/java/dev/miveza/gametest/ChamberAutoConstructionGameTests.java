/*
 * Game tests for automatic construction of a cubic simulation chamber around a controller:
 * planning cells, building from a player's inventory, validating the result, and rejecting builds
 * that are blocked, short of materials, claimed by another controller, vetoed, or sent through a
 * stale or distant menu. Every test anchors the chamber at the absolute position of relative
 * (2,1,2), places a controller on the bottom front edge with the controller helper, and usually
 * gives a fake player exact material counts. After each build the tests assert the result, the
 * leftover item counts and the world blocks. Any event listener or neighbouring chamber a test
 * sets up is removed again in a finally block.
 */
package dev.miveza.gametest;

import com.mojang.authlib.GameProfile;

import dev.miveza.construction.AutomaticConstruction;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.MultiblockSimulationMenu;
import dev.miveza.multiblock.SimulationAutoConstruction;
import dev.miveza.multiblock.SimulationControllerBlock;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.multiblock.SimulationMemberBlockEntity;
import dev.miveza.multiblock.SimulationStructureValidator;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the "overload_sim" namespace; with prefixing turned off, the template
 * name "empty" is used as written instead of being prefixed with the class name.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class ChamberAutoConstructionGameTests {
    @GameTest(template = "empty")
    public static void everySizeAndFacingUsesValidBottomFrontController(GameTestHelper h) {
        // Each row is {size, frames, glass, air}, and the three counts add up to size³ minus the
        // controller cell. For size 5: the 12 edges plus 8 corners give 44 frames, the 3×3 roof
        // interior adds 9 (53), and the controller takes 1, leaving 52. Glass is 4·(5−2)² = 36.
        // Air is the 27-cell interior plus the 9-cell bottom interior, 36.
        int[][] cases = {
                {3, 20, 4, 2}, {4, 35, 16, 12}, {5, 52, 36, 36},
                {6, 71, 64, 80}, {7, 92, 100, 150}
        };
        // Every test uses this same absolute minimum corner, so the cube grows along +x, +y and +z
        // from it.
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        for (int[] test : cases) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                // Clearing a 7-cube, the largest size in the table, removes whatever the previous
                // iteration built, whatever its size or facing.
                clear(h, min, 7);
                SimulationControllerBlockEntity host = controller(h, min, test[0], facing);
                AutomaticConstruction.Plan plan = SimulationAutoConstruction.plan(host, test[0]);
                // The plan map also holds air cells and the controller cell, so its size is the
                // full cube, e.g. 125 entries for size 5.
                h.assertTrue(plan.cells().size() == test[0] * test[0] * test[0],
                        "plan reserves entire chamber including its interior");
                h.assertTrue(plan.cells().values().stream().filter(s -> s.is(MultiblockContent.FRAME.get())).count() == test[1],
                        "correct frame count for size " + test[0]);
                h.assertTrue(plan.cells().values().stream().filter(s -> s.is(glass())).count() == test[2],
                        "correct glass count for size " + test[0]);
                // This checks the size³ − 1 budget from the other side: the bottom interior and
                // the whole interior must be planned as air, not left out of the map.
                h.assertTrue(plan.cells().values().stream().filter(BlockState::isAir).count() == test[3],
                        "correct empty interior for size " + test[0]);
                // Loops cover only the bottom layer (y = 0) strictly inside the border, e.g. x, z
                // in 1..3 for size 5.
                for (int x = 1; x < test[0] - 1; x++) {
                    for (int z = 1; z < test[0] - 1; z++) {
                        h.assertTrue(plan.cells().get(min.offset(x, 0, z)).isAir(),
                                "bottom interior is reserved for manual upgrades");
                    }
                }
                h.assertTrue(plan.cells().get(min).is(MultiblockContent.FRAME.get()),
                        "bottom corners remain structural frames");
                // The availability check is a supplier evaluated on call, so it reflects ownership
                // at the moment it is asked.
                h.assertTrue(plan.available().getAsBoolean(), "unowned chamber is available");
                // Place every planned cell except the controller itself, then validate the result.
                plan.cells().forEach((pos, state) -> {
                    if (!pos.equals(host.getBlockPos())) h.getLevel().setBlockAndUpdate(pos, state);
                });
                // Validation is given the same minimum corner the test used, so a plan shifted by
                // facing would fail here.
                SimulationStructureValidator.Result validation =
                        SimulationStructureValidator.validate(host, min, test[0]);
                h.assertTrue(validation.valid(),
                        "planned chamber validates at the expected bounds for " + facing + ": " + validation.error());
                // The controller was never overwritten, so its original facing must still be in
                // place after the shell is set around it.
                h.assertTrue(host.getBlockState().getValue(SimulationControllerBlock.FACING) == facing,
                        "controller facing is preserved");
            }
        }
        // The final clear leaves the test area empty after the last and largest case.
        clear(h, min, 7);
        h.succeed();
    }

    /**
     * Size-5 build with one floor module, one interface on the border and one frame already in
     * place. The build must place only what is missing, and a second build at another size must
     * change nothing.
     */
    @GameTest(template = "empty")
    public static void partialBuildPreservesUpgradesAndSingleInterface(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 5, Direction.NORTH);
        // Bottom interior cell: an optional upgrade slot, not a shell cell.
        BlockPos module = min.offset(1, 0, 1);
        // Bottom border cell at x = 0, z = 2 on the west edge, a frame position that the interface
        // fills instead.
        BlockPos port = min.offset(0, 0, 2);
        // Top far corner, already the correct frame, so it counts against the frame requirement.
        BlockPos existingFrame = min.offset(4, 4, 4);
        h.getLevel().setBlockAndUpdate(module, MultiblockContent.T3.get().defaultBlockState());
        h.getLevel().setBlockAndUpdate(port, overloadedInterface().defaultBlockState());
        h.getLevel().setBlockAndUpdate(existingFrame, MultiblockContent.FRAME.get().defaultBlockState());
        // Block entities are captured here so the test can later confirm by identity that
        // construction did not replace them.
        BlockEntity moduleEntity = h.getLevel().getBlockEntity(module);
        BlockEntity portEntity = h.getLevel().getBlockEntity(port);
        ServerPlayer player = player(h, host);
        supply(player, frameItem(), 64); supply(player, glass().asItem(), 40);
        AutomaticConstruction.Result result = SimulationAutoConstruction.build(player, host, 5);
        // 52 frames minus the interface slot and the existing corner leaves 50, plus all 36 glass,
        // for 86 placed blocks.
        h.assertTrue(result.successful() && result.placed() == 86,
                "only missing 50 frames and 36 glass are placed: " + result.reason());
        // Supplied 64 frames − 50 placed = 14, and 40 glass − 36 = 4.
        h.assertTrue(count(player, frameItem()) == 14 && count(player, glass().asItem()) == 4,
                "optional floor slots consume no frames and existing shell parts reduce material requirements");
        h.assertTrue(h.getLevel().getBlockEntity(module) == moduleEntity
                        && h.getLevel().getBlockEntity(port) == portEntity,
                "existing upgrades and interface retain their entities");
        // The formed structure counts the preserved T3 module and records the preserved
        // interface's position as its network interface.
        h.assertTrue(host.structure() != null && host.structure().t3() == 1
                        && host.structure().networkInterface().equals(port),
                "preserved optional parts participate in the formed chamber");
        // A completed cluster is intentionally immutable through automatic construction: a
        // different selected size must not relocate or duplicate the already formed chamber.
        AutomaticConstruction.Result again = SimulationAutoConstruction.build(player, host, 7);
        // The repeat build reports success with zero placed and keeps size 5, although 7 was
        // requested.
        h.assertTrue(again.successful() && again.placed() == 0 && host.structure().size() == 5,
                "formed chamber is a no-op even if a different size is requested");
        h.assertTrue(count(player, frameItem()) == 14 && count(player, glass().asItem()) == 4,
                "repeat build consumes nothing");
        player.discard();
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void emptyUpgradeFloorFormsThenAcceptsAndRemovesManualUpgrades(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 5, Direction.NORTH);
        ServerPlayer player = player(h, host); supply(player, frameItem(), 52); supply(player, glass().asItem(), 36);
        AutomaticConstruction.Result result = SimulationAutoConstruction.build(player, host, 5);
        // 52 frames + 36 glass = 88 placements, and nothing beyond the shell.
        h.assertTrue(result.successful() && result.placed() == 88 && host.structure() != null,
                "shell forms with exactly 52 frames and 36 glass, without filling upgrade slots: " + result.reason());
        for (int x = 1; x < 4; x++) for (int z = 1; z < 4; z++) {
            h.assertTrue(h.getLevel().getBlockState(min.offset(x, 0, z)).isAir(), "formed floor remains open for upgrades");
        }
        BlockPos upgrade = min.offset(2, 0, 2);
        h.getLevel().setBlockAndUpdate(upgrade, MultiblockContent.T3.get().defaultBlockState());
        // The structure is re-checked explicitly after each manual change, because the test does
        // not rely on any automatic re-check.
        host.checkStructure();
        h.assertTrue(host.structure() != null && host.structure().t3() == 1,
                "manually installed upgrade participates in the formed chamber");
        h.getLevel().setBlockAndUpdate(upgrade, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        host.checkStructure();
        h.assertTrue(host.structure() != null && host.structure().t3() == 0,
                "removing an optional upgrade leaves the shell valid");
        // Both stacks end at zero, so no extra material was drawn for floor slots.
        h.assertTrue(count(player, frameItem()) == 0 && count(player, glass().asItem()) == 0,
                "build spends only the structural shell materials");
        player.discard(); h.succeed();
    }

    @GameTest(template = "empty")
    public static void openFloorStillRequiresBottomBorderAndRoof(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 3, Direction.NORTH);
        SimulationAutoConstruction.plan(host, 3).cells().forEach((pos, state) -> {
            if (!pos.equals(host.getBlockPos())) h.getLevel().setBlockAndUpdate(pos, state);
        });
        BlockPos floor = min.offset(1, 0, 1);
        // The plan already leaves this cell as air; setting it again makes the open-floor case
        // explicit before the first validation.
        h.getLevel().setBlockAndUpdate(floor, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        h.assertTrue(SimulationStructureValidator.validate(host, min, 3).valid(),
                "empty bottom interior is a legal upgrade slot");
        // Removing the bottom corner at min must fail with "edge" even though the floor next to it
        // is open.
        h.getLevel().setBlockAndUpdate(min, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        h.assertTrue(SimulationStructureValidator.validate(host, min, 3).error().equals("edge"),
                "empty floor does not waive bottom corners");
        h.getLevel().setBlockAndUpdate(min, MultiblockContent.FRAME.get().defaultBlockState());
        // Bottom border cell next to the corner, between min and the controller at (1,0,0).
        BlockPos border = min.offset(0, 0, 1);
        h.getLevel().setBlockAndUpdate(border, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        h.assertTrue(SimulationStructureValidator.validate(host, min, 3).error().equals("edge"),
                "bottom border remains structural");
        h.getLevel().setBlockAndUpdate(border, MultiblockContent.FRAME.get().defaultBlockState());
        // Centre of the top layer: the roof interior needs frames, unlike the bottom interior.
        BlockPos roof = min.offset(1, 2, 1);
        h.getLevel().setBlockAndUpdate(roof, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        h.assertTrue(SimulationStructureValidator.validate(host, min, 3).error().equals("roof"),
                "roof interior still requires frames");
        h.getLevel().setBlockAndUpdate(roof, MultiblockContent.FRAME.get().defaultBlockState());
        // An unrelated solid block in the floor slot fails with "floor", so only air or recognised
        // parts are accepted there.
        h.getLevel().setBlockAndUpdate(floor, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        h.assertTrue(SimulationStructureValidator.validate(host, min, 3).error().equals("floor"),
                "air floor support does not accept unrelated solid blocks");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void existingBottomFramesAndEveryUpgradeKindRemainIntact(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 5, Direction.NORTH);
        Block[] parts = {MultiblockContent.FRAME.get(), MultiblockContent.T1.get(), MultiblockContent.T2.get(),
                MultiblockContent.T3.get(), MultiblockContent.FORTUNE.get(), MultiblockContent.OVERLOAD.get(),
                MultiblockContent.SMELTING.get()};
        ArrayList<BlockPos> positions = new ArrayList<>(); ArrayList<BlockEntity> entities = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            // Slots are laid out row by row: i = 0..2 take z = 1, i = 3..5 take z = 2, and i = 6
            // takes (1,0,3). That leaves (2,0,3) and (3,0,3) empty.
            BlockPos pos = min.offset(1 + (i % 3), 0, 1 + (i / 3)); positions.add(pos);
            h.getLevel().setBlockAndUpdate(pos, parts[i].defaultBlockState()); entities.add(h.getLevel().getBlockEntity(pos));
        }
        ServerPlayer player = player(h, host); supply(player, frameItem(), 52); supply(player, glass().asItem(), 36);
        AutomaticConstruction.Result result = SimulationAutoConstruction.build(player, host, 5);
        // The frame sitting in a floor slot is kept as a floor part and does not count as shell,
        // so the full 52 + 36 = 88 shell cells are still placed.
        h.assertTrue(result.successful() && result.placed() == 88,
                "existing legal floor parts require no placement: " + result.reason());
        for (int i = 0; i < parts.length; i++) {
            h.assertTrue(h.getLevel().getBlockState(positions.get(i)).is(parts[i])
                            && h.getLevel().getBlockEntity(positions.get(i)) == entities.get(i),
                    "existing floor blocks and their data survive automatic construction");
        }
        var structure = host.structure();
        // Each tiered module adds a count of one; overload and smelting are reported as flags.
        h.assertTrue(structure != null && structure.t1() == 1 && structure.t2() == 1 && structure.t3() == 1
                        && structure.fortune() == 1 && structure.overload() && structure.smelting(),
                "all preserved upgrades contribute their original effects");
        h.assertTrue(h.getLevel().getBlockState(min.offset(2, 0, 3)).isAir()
                        && h.getLevel().getBlockState(min.offset(3, 0, 3)).isAir(),
                "unused floor slots stay empty");
        player.discard(); h.succeed();
    }

    @GameTest(template = "empty")
    public static void unrecognizedBottomInteriorBlockStillRejectsBeforeDebit(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2)); SimulationControllerBlockEntity host = controller(h, min, 3, Direction.NORTH);
        BlockPos floor = min.offset(1, 0, 1);
        h.getLevel().setBlockAndUpdate(floor, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        // 20 frames and 4 glass are exactly the size-3 requirement, so any debit would change
        // these counts.
        ServerPlayer player = player(h, host); supply(player, frameItem(), 20); supply(player, glass().asItem(), 4);
        AutomaticConstruction.Result result = SimulationAutoConstruction.build(player, host, 3);
        h.assertTrue(!result.successful() && count(player, frameItem()) == 20 && count(player, glass().asItem()) == 4,
                "invalid floor obstruction spends no resources");
        // The min corner is still air, which shows that not even the first shell cell was placed.
        h.assertTrue(h.getLevel().getBlockState(floor).is(net.minecraft.world.level.block.Blocks.STONE)
                        && h.getLevel().getBlockState(min).isAir(),
                "floor obstruction is preserved without a partial shell");
        player.discard(); h.succeed();
    }

    @GameTest(template = "empty")
    public static void obstructionAndShortMaterialsKeepTheWholeInventory(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 3, Direction.NORTH);
        ServerPlayer player = player(h, host);
        supply(player, frameItem(), 20); supply(player, glass().asItem(), 4);
        // The single interior cell of a size-3 chamber, which the plan reserves as air.
        BlockPos obstacle = min.offset(1, 1, 1);
        h.getLevel().setBlockAndUpdate(obstacle, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        AutomaticConstruction.Result blocked = SimulationAutoConstruction.build(player, host, 3);
        h.assertTrue(!blocked.successful() && count(player, frameItem()) == 20 && count(player, glass().asItem()) == 4,
                "interior obstruction spends nothing");
        h.assertTrue(h.getLevel().getBlockState(obstacle).is(net.minecraft.world.level.block.Blocks.STONE)
                        && h.getLevel().getBlockState(min).isAir(),
                "obstacle and all missing cells stay unchanged");

        h.getLevel().setBlockAndUpdate(obstacle, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        // The inventory is emptied so the next supply sets an exact count instead of adding to the
        // old stacks.
        player.getInventory().clearContent();
        // One frame fewer than the 20 required, with glass still exact.
        supply(player, frameItem(), 19); supply(player, glass().asItem(), 4);
        AutomaticConstruction.Result missing = SimulationAutoConstruction.build(player, host, 3);
        h.assertTrue(!missing.successful() && count(player, frameItem()) == 19 && count(player, glass().asItem()) == 4,
                "one missing frame aborts the entire build");
        // A null structure confirms nothing was formed, and air at min confirms nothing was
        // placed.
        h.assertTrue(h.getLevel().getBlockState(min).isAir() && host.structure() == null,
                "missing materials place no partial structure");
        player.discard(); h.succeed();
    }

    @GameTest(template = "empty")
    public static void duplicateSpecialModulesAndInterfacesRejectBeforeDebit(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        for (Block special : new Block[]{MultiblockContent.OVERLOAD.get(), MultiblockContent.SMELTING.get(), overloadedInterface()}) {
            // Each iteration clears the 4-cube first, because the previous iteration's duplicates
            // and controller are still there.
            clear(h, min, 4); SimulationControllerBlockEntity host = controller(h, min, 4, Direction.NORTH);
            ServerPlayer player = player(h, host); supply(player, frameItem(), 64); supply(player, glass().asItem(), 32);
            // Interfaces go on opposite bottom border cells (x = 0 and x = 3 at z = 1); modules go
            // on adjacent floor-interior cells.
            BlockPos a = special == overloadedInterface() ? min.offset(0, 0, 1) : min.offset(1, 0, 1);
            BlockPos b = special == overloadedInterface() ? min.offset(3, 0, 1) : min.offset(2, 0, 1);
            h.getLevel().setBlockAndUpdate(a, special.defaultBlockState());
            h.getLevel().setBlockAndUpdate(b, special.defaultBlockState());
            AutomaticConstruction.Result result = SimulationAutoConstruction.build(player, host, 4);
            h.assertTrue(!result.successful() && result.reason().equals("duplicates"),
                    "duplicate special parts reject with a useful reason");
            // The supplied stacks are larger than a size-4 shell needs, so unchanged counts show
            // nothing was taken.
            h.assertTrue(count(player, frameItem()) == 64 && count(player, glass().asItem()) == 32
                            && h.getLevel().getBlockState(min).isAir(),
                    "duplicates cannot debit or place");
            h.assertTrue(h.getLevel().getBlockState(a).is(special) && h.getLevel().getBlockState(b).is(special),
                    "duplicate modules are preserved for manual correction");
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void foreignOwnershipAndControllerCannotBeClaimed(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 3, Direction.NORTH);
        // At x = 4 this controller lies outside the size-3 cube, so it is only a foreign owner,
        // not an obstruction.
        BlockPos foreignPos = min.offset(4, 0, 0);
        h.getLevel().setBlockAndUpdate(foreignPos, MultiblockContent.CONTROLLER.get().defaultBlockState());
        SimulationControllerBlockEntity foreign = (SimulationControllerBlockEntity) h.getLevel().getBlockEntity(foreignPos);
        // The interior cell the plan reserves as air; a bound frame is placed there.
        BlockPos reserved = min.offset(1, 1, 1);
        h.getLevel().setBlockAndUpdate(reserved, MultiblockContent.FRAME.get().defaultBlockState());
        ((SimulationMemberBlockEntity) h.getLevel().getBlockEntity(reserved)).bind(foreign, null);
        // 21 frames is one more than needed, so a failure cannot come from a shortage.
        ServerPlayer player = player(h, host); supply(player, frameItem(), 21); supply(player, glass().asItem(), 4);
        AutomaticConstruction.Result result = SimulationAutoConstruction.build(player, host, 3);
        h.assertTrue(!result.successful() && result.reason().equals("owned"),
                "foreign member ownership is rejected even inside reserved air");
        h.getLevel().setBlockAndUpdate(reserved, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        // A bottom border cell where the shell expects a frame; the second controller sits there.
        BlockPos otherController = min.offset(0, 0, 1);
        h.getLevel().setBlockAndUpdate(otherController, MultiblockContent.CONTROLLER.get().defaultBlockState());
        result = SimulationAutoConstruction.build(player, host, 3);
        h.assertTrue(!result.successful() && count(player, frameItem()) == 21 && count(player, glass().asItem()) == 4,
                "another controller is never overwritten or charged");
        player.discard(); h.succeed();
    }

    @GameTest(template = "empty")
    public static void changedOwnershipInvalidatesAnAlreadyPreparedPlan(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 3, Direction.NORTH);
        AutomaticConstruction.Plan plan = SimulationAutoConstruction.plan(host, 3);
        // Build a complete neighboring chamber that shares cells with the prepared plan.
        BlockPos neighborMin = min.offset(-2, 0, 1);
        // The neighbour spans x = −2..0 and z = 1..3 relative to min, so its x = 0 column at z =
        // 1..2 overlaps the host's cube.
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++) {
            // The count of coordinates on the cube boundary: 3 for a corner, 2 for an edge, 1 for
            // a face centre, 0 for the core.
            int boundaries = (x == 0 || x == 2 ? 1 : 0) + (y == 0 || y == 2 ? 1 : 0) + (z == 0 || z == 2 ? 1 : 0);
            // Edges and corners get frames, the top and bottom face centres get frames, the side
            // face centres get glass, and the core gets air, matching a size-3 shell.
            net.minecraft.world.level.block.Block block = boundaries >= 2 ? MultiblockContent.FRAME.get()
                    : y == 0 || y == 2 ? MultiblockContent.FRAME.get() : boundaries == 1 ? glass() : net.minecraft.world.level.block.Blocks.AIR;
            h.getLevel().setBlockAndUpdate(neighborMin.offset(x, y, z), block.defaultBlockState());
        }
        // The neighbour's controller lands at min + (−1,0,1), its north-middle cell, replacing the
        // frame placed there by the loop.
        SimulationControllerBlockEntity foreign = controller(h, neighborMin, 3, Direction.NORTH);
        foreign.checkStructure();
        h.assertTrue(foreign.structure() != null, "neighboring chamber really forms before claiming the prepared plan");
        // The finally block releases the neighbour's claim even if the assertion throws, so formed
        // ownership does not outlive the test.
        try {
            h.assertTrue(!plan.available().getAsBoolean(),
                    "ownership must be rechecked immediately before resource extraction and placement");
        } finally {
            foreign.invalidateStructure();
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void canceledFormationReportsTheUnformedChamber(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 3, Direction.NORTH);
        ServerPlayer player = player(h, host); supply(player, frameItem(), 21); supply(player, glass().asItem(), 4);
        // The listener checks the controller, so formation events from any other controller are
        // not cancelled.
        java.util.function.Consumer<dev.miveza.api.MultiblockSimulationEvents.BeforeStructureForm> cancel =
                formed -> { if (formed.controller == host) formed.setCanceled(true); };
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(cancel);
        try {
            AutomaticConstruction.Result result = SimulationAutoConstruction.build(player, host, 3);
            // 20 frames + 4 glass = 24 placed before formation was vetoed.
            h.assertTrue(!result.successful() && result.reason().equals("formation_cancelled") && result.placed() == 24,
                    "completed placement reports when chamber formation is vetoed");
            h.assertTrue(host.structure() == null && SimulationStructureValidator.validate(host, min, 3).valid(),
                    "valid paid blocks remain available to form later");
        } finally { net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(cancel); }
        player.discard(); h.succeed();
    }

    @GameTest(template = "empty")
    public static void menuBuildUsesSelectedSizeAndRejectsClosedMenu(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 7, Direction.NORTH);
        ServerPlayer player = player(h, host); supply(player, frameItem(), 128); supply(player, glass().asItem(), 128);
        var menu = new MultiblockSimulationMenu(1, player.getInventory(), host);
        // Making this menu the player's open container is what the menu's actions treat as open.
        player.containerMenu = menu;
        menu.receiveClientAction("simulationSize", "7");
        // Switching to the inventory menu closes the simulation menu for the purpose of the next
        // action.
        player.containerMenu = player.inventoryMenu;
        menu.receiveClientAction("simulationBuild", "null");
        h.assertTrue(host.structure() == null && count(player, frameItem()) == 128, "closed menu cannot build");
        player.containerMenu = menu; menu.receiveClientAction("simulationBuild", "null");
        h.assertTrue(host.structure() != null && host.structure().size() == 7, "server uses selected external size");
        // For size 7 the shell needs 12·5 + 8 + 25 − 1 = 92 frames and 4·25 = 100 glass, leaving
        // 128 − 92 = 36 and 128 − 100 = 28.
        h.assertTrue(count(player, frameItem()) == 36 && count(player, glass().asItem()) == 28,
                "menu construction spends exact shell materials without filling upgrade slots");
        // A size packet from the client cannot rebuild or resize the now-authoritative chamber.
        menu.receiveClientAction("simulationSize", "3"); menu.receiveClientAction("simulationBuild", "null");
        // The frame count stays 36, so the later build click placed nothing.
        h.assertTrue(host.structure().size() == 7 && count(player, frameItem()) == 36,
                "formed menu clicks never resize the chamber");
        player.discard(); h.succeed();
    }

    @GameTest(template = "empty")
    public static void staleMenuIdentityAndDistanceRejectBuildAndSizeActions(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(2, 1, 2));
        SimulationControllerBlockEntity host = controller(h, min, 3, Direction.NORTH);
        ServerPlayer player = player(h, host); supply(player, frameItem(), 64); supply(player, glass().asItem(), 64);
        var menu = new MultiblockSimulationMenu(1, player.getInventory(), host);
        player.containerMenu = menu;
        // Nine blocks east of the controller centre, out of range for both actions.
        player.setPos(host.getBlockPos().getCenter().add(9, 0, 0));
        // The size 7 sent here is rejected too, which is why the later build falls back to size 3.
        menu.receiveClientAction("simulationSize", "7"); menu.receiveClientAction("simulationBuild", "null");
        h.assertTrue(host.structure() == null && count(player, frameItem()) == 64,
                "out-of-range menu actions spend nothing");
        player.setPos(host.getBlockPos().getCenter());
        // Back at the controller; "2" is below the smallest size the tests ever build, so the
        // selected size stays at its default.
        menu.receiveClientAction("simulationSize", "2"); menu.receiveClientAction("simulationBuild", "null");
        h.assertTrue(host.structure() != null && host.structure().size() == 3,
                "invalid and out-of-range size packets keep the default size of three");
        // The structure is dropped so the later identity swap acts on an unformed controller.
        host.invalidateStructure();

        // Saving, replacing the "Identity" UUID and loading the data back changes the controller's
        // identity in place, without replacing the block.
        CompoundTag tag = host.saveMachine(h.getLevel().registryAccess());
        tag.putUUID("Identity", java.util.UUID.randomUUID());
        host.loadMachine(tag, h.getLevel().registryAccess());
        h.assertTrue(!menu.stillValid(player), "menu identity cannot survive controller replacement data");
        player.discard(); h.succeed();
    }

    /**
     * Places a controller on the bottom layer at the middle of the side given by facing, and
     * returns its block entity. The cube's minimum corner and size fix where that side is.
     */
    private static SimulationControllerBlockEntity controller(GameTestHelper h, BlockPos min, int size, Direction facing) {
        // Integer middle index, e.g. 1 for size 3, 1 for size 4, 2 for size 5. Even sizes put it
        // one cell toward the minimum side.
        int middle = (size - 1) / 2;
        BlockPos pos = switch (facing) {
            case NORTH -> min.offset(middle, 0, 0);
            case SOUTH -> min.offset(middle, 0, size - 1);
            case WEST -> min.offset(0, 0, middle);
            case EAST -> min.offset(size - 1, 0, middle);
            // Only the four horizontal directions map to a side; test 1 loops over horizontal
            // directions only.
            default -> throw new IllegalArgumentException();
        };
        // Facing is set when the block is placed, and test 1 relies on it staying unchanged.
        h.getLevel().setBlockAndUpdate(pos, MultiblockContent.CONTROLLER.get().defaultBlockState()
                .setValue(SimulationControllerBlock.FACING, facing));
        // The cast assumes the controller block creates this block entity type right after
        // placement.
        return (SimulationControllerBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    /**
     * Sets every cell of a size³ cube from min to air, with updates.
     */
    private static void clear(GameTestHelper h, BlockPos min, int size) {
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) for (int z = 0; z < size; z++) {
            h.getLevel().setBlockAndUpdate(min.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Looks the glass block up by registry id at each call rather than holding a reference.
     */
    private static net.minecraft.world.level.block.Block glass() {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ae2:quartz_vibrant_glass"));
    }

    private static net.minecraft.world.level.block.Block overloadedInterface() {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ae2lt:overloaded_interface"));
    }

    /**
     * The frame's item form is used for both supplying and counting, so plans and inventory refer
     * to the same item.
     */
    private static net.minecraft.world.item.Item frameItem() {
        return MultiblockContent.FRAME.get().asItem();
    }

    /**
     * Each call creates a fake player with a fresh random UUID, so players from different tests or
     * iterations are separate profiles.
     */
    private static ServerPlayer player(GameTestHelper h, SimulationControllerBlockEntity host) {
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "chamber-build"));
        // Positioned at the controller's centre so that range checks on menu actions pass unless a
        // test moves it.
        player.setPos(host.getBlockPos().getCenter());
        return player;
    }

    /**
     * Adds items in stacks of at most 64, e.g. 128 becomes two stacks of 64 and 52 becomes one
     * stack.
     */
    private static void supply(ServerPlayer player, net.minecraft.world.item.Item item, int count) {
        while (count > 0) {
            int n = Math.min(64, count); player.getInventory().add(new ItemStack(item, n)); count -= n;
        }
    }

    /**
     * Sums matching stacks over every inventory slot, so items split across several stacks are all
     * counted.
     */
    private static int count(ServerPlayer player, net.minecraft.world.item.Item item) {
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            var stack = player.getInventory().getItem(i); if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }
}

/*
 * Checks the structure preview catalog against its own data and against the real construction
 * code. Every test walks StructurePreviewCatalog.layouts(). A null kind marks the workstation
 * layout, and any other layout is a laser machine named by its LaserKind. The first three tests
 * only read layout data: materials, cells, the flat ring variant, bounds and alternatives. The
 * last test places each controller in a level and compares the preview with the
 * automatic-construction plan or the built result, clearing the area between layouts.
 */
package dev.miveza.gametest;

import com.mojang.authlib.GameProfile;

import dev.miveza.construction.AutomaticConstruction;
import dev.miveza.construction.StructurePreviewCatalog;
import dev.miveza.laser.LaserAutoConstruction;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class StructurePreviewGameTests {

    @GameTest(template = "empty")
    public static void catalogHasAllEightNonChamberControllersAndExactRequiredMaterials(
            GameTestHelper h) {
        List<StructurePreviewCatalog.Layout> layouts = StructurePreviewCatalog.layouts();
        // Requiring eight distinct controllers as well as eight entries rules out two layouts
        // sharing a controller.
        h.assertTrue(layouts.size() == 8 && layouts.stream()
                        .map(StructurePreviewCatalog.Layout::controller).distinct().count() == 8L,
                "eight independent controller entries");
        // The simulation chamber controller and the CORE laser machine must not get a preview
        // entry.
        h.assertTrue(layouts.stream().noneMatch(layout -> layout.controller()
                        == MultiblockContent.CONTROLLER.get()
                        || layout.controller() == LaserContent.machine(LaserKind.CORE)),
                "simulation chamber and single-block core excluded");

        for (StructurePreviewCatalog.Layout layout : layouts) {
            HashMap<Block, Integer> counts = new HashMap<>();
            layout.materials().forEach(m -> counts.put(m.block(), m.count()));
            // The Integer from counts.get is unboxed for the comparison, so a missing controller
            // throws NullPointerException instead of failing the assertion message.
            h.assertTrue(counts.get(layout.controller()) == 1, "controller included exactly once");
            if (layout.kind() == null) {
                // A size of 4 means frame, glass, port and controller are the only block types,
                // for 141+75+1+1 = 218 blocks in total.
                h.assertTrue(layout.controller() == WorkstationContent.CONTROLLER.get()
                        && counts.size() == 4
                        && counts.get(LaserContent.FRAME.get()) == 141
                        && counts.get(LaserContent.GLASS.get()) == 75
                        && counts.get(LaserContent.PORT.get()) == 1,
                        "workstation BOM is141 frame75 glass1 port1 controller");
            } else {
                // The default branch covers every kind not named here and expects only frames and
                // the controller: 15+1 = 16 blocks.
                switch (layout.kind()) {
                    // Frame, source, port and controller give 36+1+1+1 = 39 blocks.
                    case EMITTER -> h.assertTrue(counts.size() == 4
                            && counts.get(LaserContent.FRAME.get()) == 36
                            && counts.get(LaserContent.SOURCE.get()) == 1
                            && counts.get(LaserContent.PORT.get()) == 1,
                            "emitter BOM matches physical reactor");
                    // Only frames, ports and the controller are allowed: 91+6+1 = 98 blocks.
                    case DEFLECTOR -> h.assertTrue(counts.size() == 3
                            && counts.get(LaserContent.FRAME.get()) == 91
                            && counts.get(LaserContent.PORT.get()) == 6,
                            "shape2 has91 frames and6 independent ports");
                    // 138+56+1+1 = 196 blocks across the four types.
                    case RECEIVER -> h.assertTrue(counts.size() == 4
                            && counts.get(LaserContent.FRAME.get()) == 138
                            && counts.get(LaserContent.GLASS.get()) == 56
                            && counts.get(LaserContent.PORT.get()) == 1,
                            "receiver includes complete two-layer pedestal");
                    default -> h.assertTrue(counts.size() == 2
                            && counts.get(LaserContent.FRAME.get()) == 15,
                            "ring BOM counts15 frames plus controller");
                }
            }
            // Air cells stay in cells() but are filtered out, so the material total must equal the
            // solid cells exactly; for the deflector that is 98.
            h.assertTrue(counts.values().stream().mapToInt(Integer::intValue).sum()
                            == layout.cells().values().stream().filter(s -> !s.isAir()).count(),
                    "counts include exactly all non-air cells, independent of slice");
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void flatRingTemplatesAndNewDeflectorAnchorMatchConstruction(
            GameTestHelper h) {
        for (StructurePreviewCatalog.Layout layout : StructurePreviewCatalog.layouts()) {
            if (layout.ring()) {
                // cells(true) asks for the flat variant, which is only requested for ring layouts.
                Map<BlockPos, BlockState> flat = layout.cells(true);
                h.assertTrue(flat.entrySet().stream().filter(e -> !e.getValue().isAir())
                                .allMatch(e -> e.getKey().getY() == 0),
                        "flat ring occupies one horizontal layer");
                // If the flat map had no entry at BlockPos.ZERO, get would return null and is()
                // would throw, so the controller must sit at the origin.
                h.assertTrue(flat.get(BlockPos.ZERO).is(layout.controller())
                                && flat.values().stream().filter(s -> s.is(LaserContent.FRAME.get()))
                                        .count() == 15L,
                        "flat ring retains controller and BOM");
                h.assertTrue(flat.get(BlockPos.ZERO).getValue(LaserMachineBlock.FACING)
                                == Direction.DOWN,
                        "flat placement uses actual six-direction controller state");
            }
            if (layout.kind() == LaserKind.DEFLECTOR) {
                // The centre is given relative to the controller. Stepping 3 blocks along each of
                // the six directions must hit a port: UP gives (-2,5,-2) and EAST gives (1,2,-2).
                // This matches the six ports counted in the first test.
                BlockPos center = new BlockPos(-2, 2, -2);
                for (Direction side : Direction.values()) {
                    h.assertTrue(layout.cells().get(center.relative(side, 3))
                                    .is(LaserContent.PORT.get()),
                            "JEI uses six-port shape2 instead of historical default overload");
                }
            }
            // Bounds are computed for every layout, but only the receiver's are checked: 7 wide, 9
            // high and 7 deep.
            StructurePreviewCatalog.Bounds bounds = layout.bounds();
            if (layout.kind() == LaserKind.RECEIVER) {
                h.assertTrue(bounds.width() == 7 && bounds.height() == 9
                                && bounds.depth() == 7,
                        "receiver bounds include pedestal");
            }
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void optionalReplacementsDoNotInflateTheRequiredBillOfMaterials(
            GameTestHelper h) {
        StructurePreviewCatalog.Layout receiver = StructurePreviewCatalog.layouts().stream()
                .filter(l -> l.kind() == LaserKind.RECEIVER).findFirst().orElseThrow();
        // side is three blocks east of the receiver centre, at (3,4,3) relative to the controller.
        BlockPos center = new BlockPos(0, 4, 3);
        BlockPos side = center.east(3);
        // alternatives(pos, false) lists the states that may stand at a cell, and a port must be
        // among them here.
        h.assertTrue(receiver.alternatives(side, false).stream()
                        .anyMatch(s -> s.is(LaserContent.PORT.get())),
                "legal extra receiver aperture exposed as optional replacement");
        // The required materials still hold exactly one port, so an optional extra aperture adds
        // nothing to the count.
        h.assertTrue(receiver.materials().stream()
                        .filter(m -> m.block() == LaserContent.PORT.get()).findFirst().orElseThrow()
                        .count() == 1,
                "optional ports not charged as mandatory");
        // At the controller cell only a single state is offered.
        h.assertTrue(receiver.alternatives(BlockPos.ZERO, false).size() == 1,
                "controller is never an optional port or interface");

        StructurePreviewCatalog.Layout station = StructurePreviewCatalog.layouts().stream()
                .filter(l -> l.kind() == null).findFirst().orElseThrow();
        // At most one state may be offered at (0,6,0) of the workstation.
        h.assertTrue(station.alternatives(new BlockPos(0, 6, 0), false).size() <= 1,
                "workstation advertises no unsupported network substitutions");
        h.succeed();
    }

    @GameTest(template = "laser_empty", timeoutTicks = 150)
    public static void everyPreviewFormsAndMatchesActualConstructionPlans(
            GameTestHelper h) {
        // All layouts reuse this one absolute origin, 12 blocks in from the template corner on x
        // and z and 4 up.
        BlockPos origin = h.absolutePos(new BlockPos(12, 4, 12));
        // A random UUID gives each run its own fake player. It is put in creative mode and stood
        // at the origin before any build.
        FakePlayer player = FakePlayerFactory.get(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "preview-test"));
        player.setGameMode(GameType.CREATIVE);
        player.setPos(origin.getCenter());
        for (StructurePreviewCatalog.Layout layout : StructurePreviewCatalog.layouts()) {
            // Placing the layout's own controller state at the origin creates the block entity
            // that the casts below read back.
            h.getLevel().setBlockAndUpdate(origin, layout.cells().get(BlockPos.ZERO));
            if (layout.kind() != null) {
                LaserMachineBlockEntity host = (LaserMachineBlockEntity)
                        h.getLevel().getBlockEntity(origin);
                AutomaticConstruction.Plan plan = LaserAutoConstruction.plan(host);
                // Equal sizes, plus every layout cell found at the same state in the plan after
                // offsetting by origin, mean both maps hold the same positions and states.
                h.assertTrue(plan.cells().size() == layout.cells().size()
                                && layout.cells().entrySet().stream().allMatch(e ->
                                        e.getValue().equals(plan.cells().get(
                                                origin.offset(e.getKey())))),
                        "preview cells exactly match actual automatic-construction plan");
                AutomaticConstruction.Result result = LaserAutoConstruction.build(player, host);
                h.assertTrue(result.successful() && host.formed(),
                        "JEI template actually forms " + layout.kind());
                // The machine is disabled before its blocks are removed.
                host.setEnabled(false);
            } else {
                HighEnergyWorkstationBlockEntity host = (HighEnergyWorkstationBlockEntity)
                        h.getLevel().getBlockEntity(origin);
                AutomaticConstruction.Result result = host.build(player);
                // After building, the structure is checked explicitly before formed() is read.
                host.checkStructure();
                h.assertTrue(result.successful() && host.formed(),
                        "JEI workstation template actually forms");
            }
            // Every cell is cleared, air ones included, so the next layout starts from an empty
            // area at the same origin.
            for (BlockPos cell : layout.cells().keySet()) {
                h.getLevel().setBlockAndUpdate(origin.offset(cell), Blocks.AIR.defaultBlockState());
            }
        }
        h.succeed();
    }
}

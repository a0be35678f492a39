/*
 * Game tests that fire a real laser emitter, sometimes through a burst matrix, at the optical port
 * of a formed high-energy workstation. They check the power it registers, the FE and lightning
 * debits, where beam segments end, and whether materials get processed. The builders place every
 * machine at fixed spots with x 12: the emitter at z 4, the burst matrix at z 11 and the
 * workstation port at z 13, so the z checks depend on that layout. withEmitterCost sets the
 * emitter's FE cost, and withRecipe adds a recipe for the processing tests; both restore the prior
 * state in finally blocks. Every test also switches the emitter off in its own finally.
 */
package dev.miveza.gametest;

import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingIngredient;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.moakiee.ae2lt.me.key.LightningKey;

import dev.miveza.ModContent;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.laser.LaserPartBlock;
import dev.miveza.laser.LaserSettings;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationRecipes;
import dev.miveza.workstation.WorkstationStructure;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class WorkstationLaserRouteGameTests {
    /**
     * Places every template block for a south-facing controller at relative (12, 2, 19), then
     * calls checkStructure directly instead of waiting for a tick. The assertion fixes the
     * receiver at relative (12, 5, 13) and requires a PORT block there, which is the position
     * terminatesAtPort measures against.
     */
    private static HighEnergyWorkstationBlockEntity workstation(GameTestHelper h) {
        BlockPos controller = h.absolutePos(new BlockPos(12, 2, 19));
        for (Map.Entry<BlockPos, BlockState> entry :
                WorkstationStructure.template(controller, Direction.SOUTH).entrySet()) {
            h.getLevel().setBlockAndUpdate(entry.getKey(), entry.getValue());
        }
        HighEnergyWorkstationBlockEntity host =
                (HighEnergyWorkstationBlockEntity) h.getLevel().getBlockEntity(controller);
        host.checkStructure();
        h.assertTrue(host.formed()
                        && host.receiver().equals(h.absolutePos(new BlockPos(12, 5, 13)))
                        && h.getLevel().getBlockState(host.receiver())
                                .is(LaserContent.PORT.get()),
                "the formed workstation receives through the canonical shared optical port");
        return host;
    }

    /**
     * Builds a formed emitter at relative (12, 5, 4) and stores 1,000,000,000 FE in it. Tests read
     * each payment back from this total: a 100,000 batch leaves 999,900,000, and a 600,000,000
     * batch leaves 400,000,000.
     */
    private static LaserMachineBlockEntity emitter(GameTestHelper h) {
        LaserMachineBlockEntity source = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(12, 5, 4)), LaserKind.EMITTER, Direction.NORTH);
        source.checkStructure();
        source.energy().load(1_000_000_000L);
        h.assertTrue(source.formed(), "the real emitter forms and has finite physical FE");
        return source;
    }

    /**
     * Builds a burst matrix at relative (12, 2, 11) holding 64 extreme lightning. The burst tests
     * expect this stock to reach 0 after one emitter pulse while the beam strength doubles, so
     * 600,000,000 FE arrives as 1,200,000,000.
     */
    private static LaserMachineBlockEntity burst(GameTestHelper h) {
        LaserMachineBlockEntity matrix = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(12, 2, 11)), LaserKind.BURST, Direction.NORTH);
        matrix.checkStructure();
        matrix.setExtremeLightning(64L);
        h.assertTrue(matrix.formed(),
                "the nonfocused burst matrix forms with one paid lightning batch");
        return matrix;
    }

    /**
     * Sets the emitter FE cost by writing through the private static EMITTER_FE config value in
     * LaserSettings via reflection, then runs the action. The finally block puts the old value
     * back, so an assertion failure inside the action cannot carry the test cost into later tests.
     * Reflection failures are rethrown as IllegalStateException.
     */
    private static void withEmitterCost(long amount, Runnable action) {
        try {
            Field field = LaserSettings.class.getDeclaredField("EMITTER_FE");
            field.setAccessible(true);
            ModConfigSpec.LongValue config = (ModConfigSpec.LongValue) field.get(null);
            long previous = (long) config.get();
            config.set(amount);
            try {
                action.run();
            } finally {
                config.set(previous);
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(
                    "Cannot set the real emitter batch configuration", error);
        }
    }

    /**
     * Adds one test recipe, one iron ingot to two gold ingots at EXTREME_HIGH_VOLTAGE tier, to the
     * level's recipe manager while the action runs. It then restores the earlier catalog and calls
     * WorkstationRecipes.invalidate, so no workstation lookup built from the test catalog stays in
     * use.
     */
    private static void withRecipe(GameTestHelper h, Runnable action) {
        RecipeManager manager = h.getLevel().getRecipeManager();
        // This unmodifiable copy is taken before the catalog changes, and the finally block hands
        // this same list back.
        List<RecipeHolder<?>> original = List.copyOf(manager.getRecipes());
        OverloadProcessingRecipe recipe = new OverloadProcessingRecipe(10_000,
                List.of(new OverloadProcessingIngredient(
                        Ingredient.of(Items.IRON_INGOT), 1)),
                FluidStack.EMPTY,
                List.of(new ItemStack(Items.GOLD_INGOT, 2)), FluidStack.EMPTY, Long.MAX_VALUE,
                Integer.MAX_VALUE, LightningKey.Tier.EXTREME_HIGH_VOLTAGE);
        ArrayList<RecipeHolder<?>> catalog = new ArrayList<>(original);
        catalog.add(new RecipeHolder<>(ModContent.id("workstation_test/optical_route"), recipe));
        manager.replaceRecipes(catalog);
        try {
            action.run();
        } finally {
            manager.replaceRecipes(original);
            WorkstationRecipes.invalidate();
        }
    }

    /**
     * Shared end-point checks. No segment may be focused or carry particles, and at least one
     * segment must end exactly on the port's block centre. No segment may end beyond that centre
     * in z, since getZ() + 0.5 is the centre plane. Together these show the beam stops at the port
     * and does not continue into the workstation body.
     */
    private static void terminatesAtPort(GameTestHelper h, LaserMachineBlockEntity source,
            HighEnergyWorkstationBlockEntity host) {
        h.assertTrue(source.segments().stream().noneMatch(
                        segment -> segment.focused() || segment.particle()),
                "ordinary source and burst output reach the workstation without any focusing matrix");
        h.assertTrue(source.segments().stream()
                        .anyMatch(segment -> segment.end()
                                .equals(host.receiver().getCenter()))
                        && source.segments().stream()
                                .allMatch(segment -> segment.end().z
                                        <= host.receiver().getZ() + 0.5),
                "a handled beam ends at the actual receiving port without continuing into the workstation");
    }

    /** A non-focused emitter beam reaching the shared port powers the workstation directly. */
    @GameTest(template = "laser_pedestal_empty")
    public static void directEmitterReachesCanonicalWorkstationPort(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = workstation(h);
        LaserMachineBlockEntity source = emitter(h);
        try {
            // At 100,000 FE per batch, one processEmitter call must register exactly 100,000 power
            // and debit exactly that much: 1,000,000,000 minus 100,000 is 999,900,000.
            withEmitterCost(100_000L, () -> {
                LaserNetwork.processEmitter(source);
                h.assertTrue(host.currentPower() == 100_000L && source.energy().stored()
                                == 999_900_000L,
                        "a direct ordinary beam registers its exact strength after one real FE payment");
                terminatesAtPort(h, source, host);
            });
        } finally {
            source.setEnabled(false);
        }
        h.succeed();
    }

    /** The real burst source, powered by its real nonfocused burst matrix, supplies the same port. */
    @GameTest(template = "laser_pedestal_empty")
    public static void nonfocusedBurstPowersCanonicalWorkstationWithoutExtraFees(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = workstation(h);
        LaserMachineBlockEntity source = emitter(h);
        LaserMachineBlockEntity matrix = burst(h);
        // 1,024 iron ingots go into input slot 0. At two gold per iron, one full batch yields the
        // 2,048 outputs checked later.
        host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1024L, false);
        try {
            // 600,000,000 FE doubled by the matrix gives 1,200,000,000, which is above the
            // 1,000,000,000 gate. withRecipe is nested inside withEmitterCost, so the recipe is
            // removed before the cost is restored.
            withEmitterCost(600_000_000L, () -> withRecipe(h, () -> {
                LaserNetwork.processEmitter(source);
                h.assertTrue(host.currentPower() == 1_200_000_000L
                                && source.energy().stored() == 400_000_000L
                                && matrix.extremeLightning() == 0L,
                        "the workstation recognizes one nonfocused doubled beam after exactly 600M FE and 64 EHV are paid");
                terminatesAtPort(h, source, host);
                // After two ticks, the whole input stack must be gone while source FE and matrix
                // lightning are unchanged, so processing the batch charges nothing further.
                host.tick();
                host.tick();
                h.assertTrue(host.inputs().count(0) == 0 && host.outputs().count(0) == 2048
                                && source.energy().stored() == 400_000_000L
                                && matrix.extremeLightning() == 0L,
                        "one qualifying beam permits one material batch without a second FE/lightning debit or duplicate output");
            }));
        } finally {
            source.setEnabled(false);
        }
        h.succeed();
    }

    /** Shared-port routing preserves the one-beam strict greater-than-1 GFE processing gate. */
    @GameTest(template = "laser_pedestal_empty")
    public static void routedBeamAtExactThresholdCannotProcessMaterials(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = workstation(h);
        LaserMachineBlockEntity source = emitter(h);
        LaserMachineBlockEntity matrix = burst(h);
        host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1024L, false);
        try {
            // 500,000,000 FE doubles to exactly 1,000,000,000, the boundary value. The pulse is
            // still paid for: FE falls to 500,000,000 and lightning to 0. Because the gate is
            // strictly greater-than, two ticks must leave all 1,024 ingots, no output and zero
            // progress.
            withEmitterCost(500_000_000L, () -> withRecipe(h, () -> {
                LaserNetwork.processEmitter(source);
                h.assertTrue(host.currentPower() == 1_000_000_000L,
                        "a routed threshold-strength beam is displayed exactly");
                host.tick();
                host.tick();
                h.assertTrue(host.inputs().count(0) == 1024 && host.outputs().empty()
                                && host.progress() == 0 && source.energy().stored()
                                == 500_000_000L
                                && matrix.extremeLightning() == 0L,
                        "the shared-port route preserves the strict greater-than-1GFE single-beam processing gate");
            }));
        } finally {
            source.setEnabled(false);
        }
        h.succeed();
    }

    /** Source revocation is immediate and causes no second source charge. */
    @GameTest(template = "laser_pedestal_empty")
    public static void sourceStopImmediatelyRevokesCanonicalWorkstationPower(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = workstation(h);
        LaserMachineBlockEntity source = emitter(h);
        try {
            withEmitterCost(100_000L, () -> {
                LaserNetwork.processEmitter(source);
                h.assertTrue(host.currentPower() == 100_000L,
                        "the direct source first owns a real power lease");
                // Switching the emitter off is the revocation under test. Power must drop to 0 and
                // the segments list must empty at once, while stored FE stays at 999,900,000, so
                // the stop itself costs nothing.
                source.setEnabled(false);
                h.assertTrue(host.currentPower() == 0L && source.segments().isEmpty()
                                && source.energy().stored() == 999_900_000L,
                        "source stop revokes the shared-port lease immediately without charging a second pulse");
            });
        } finally {
            source.setEnabled(false);
        }
        h.succeed();
    }

    /** A real solid in the beam path blocks both workstation reception and onward transmission. */
    @GameTest(template = "laser_pedestal_empty")
    public static void obstructionBeforeCanonicalPortCannotBeBypassed(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = workstation(h);
        LaserMachineBlockEntity source = emitter(h);
        // Stone at relative z 10 sits between the emitter at z 4 and the port at z 13.
        BlockPos obstacle = h.absolutePos(new BlockPos(12, 5, 10));
        h.getLevel().setBlockAndUpdate(obstacle, Blocks.STONE.defaultBlockState());
        try {
            withEmitterCost(100_000L, () -> {
                // The batch is still paid, leaving 999,900,000. No power reaches the workstation,
                // the stone is left in place, and every segment ends at or before the stone's
                // centre plane.
                LaserNetwork.processEmitter(source);
                h.assertTrue(host.currentPower() == 0L
                                && source.energy().stored() == 999_900_000L
                                && h.getLevel().getBlockState(obstacle).is(Blocks.STONE)
                                && source.segments().stream().allMatch(
                                        segment -> segment.end().z <= obstacle.getZ() + 0.5),
                        "a real broad-beam collision blocks both workstation power and continuation while preserving its paid source batch");
            });
        } finally {
            source.setEnabled(false);
        }
        h.succeed();
    }

    /** Loose valid-looking port blocks outside a formed controller have no ownership or side effect. */
    @GameTest(template = "laser_pedestal_empty")
    public static void looseSharedPortCannotCreateAWorkstationLease(GameTestHelper h) {
        // No workstation is built here, so the PORT block placed at the usual receiver position
        // has no controller.
        LaserMachineBlockEntity source = emitter(h);
        BlockPos port = h.absolutePos(new BlockPos(12, 5, 13));
        h.getLevel().setBlockAndUpdate(port, ((LaserPartBlock) LaserContent.PORT.get())
                .defaultBlockState());
        try {
            withEmitterCost(100_000L, () -> {
                // The emitter is charged, one segment ends on the loose port's centre and none
                // goes past it, so the port stops the beam like any solid block.
                LaserNetwork.processEmitter(source);
                h.assertTrue(source.energy().stored() == 999_900_000L
                                && source.segments().stream()
                                        .anyMatch(segment -> segment.end()
                                                .equals(port.getCenter()))
                                && source.segments().stream()
                                        .allMatch(segment -> segment.end().z
                                                <= port.getZ() + 0.5),
                        "an unowned shared optical port remains an ordinary solid beam blocker");
            });
        } finally {
            source.setEnabled(false);
        }
        h.succeed();
    }

    /** The separate spherical receiver keeps its own buffers on the same shared optical part. */
    @GameTest(template = "laser_pedestal_empty")
    public static void ordinaryParticleReceiverKeepsItsSharedPortBehavior(GameTestHelper h) {
        LaserMachineBlockEntity source = emitter(h);
        // A RECEIVER machine is built at relative (12, 2, 16); no workstation exists in this test.
        LaserMachineBlockEntity receiver = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(12, 2, 16)), LaserKind.RECEIVER, Direction.NORTH);
        receiver.checkStructure();
        h.assertTrue(receiver.formed(),
                "ordinary spherical receiver forms with its shared optical port");
        try {
            withEmitterCost(100_000L, () -> {
                // After the emitter pulse, the receiver's particles, energy and power must all
                // read 0, so an ordinary broad beam gives it none of these.
                LaserNetwork.processEmitter(source);
                h.assertTrue(receiver.particles().stored() == 0L && receiver.energy().stored() == 0L
                                && receiver.currentPower() == 0L,
                        "registering the shared port as a workstation target cannot turn an ordinary broad beam into receiver resources");
                // The CORE at relative (12, 5, 10) is built only after the pulse. Sending 3
                // particles south must return this receiver and leave exactly 3 stored, while the
                // emitter's FE stays at 999,900,000.
                LaserMachineBlockEntity core = LaserMachineGameTests.build(h,
                        h.absolutePos(new BlockPos(12, 5, 10)), LaserKind.CORE, Direction.NORTH);
                core.checkStructure();
                h.assertTrue(LaserNetwork.sendParticles(core, 3L, Direction.SOUTH,
                                h.getLevel().getGameTime()) == receiver
                                && receiver.particles().stored() == 3L
                                && source.energy().stored() == 999_900_000L,
                        "the same ordinary shared receiver port still accepts exactly three forward particles without another source charge");
            });
        } finally {
            source.setEnabled(false);
            // Empties the receiver's particle buffer so the 3 particles sent above do not remain
            // after the test.
            receiver.particles().load(0L);
        }
        h.succeed();
    }
}

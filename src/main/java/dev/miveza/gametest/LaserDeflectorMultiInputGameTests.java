/*
 * Game tests for a deflector ("matrix") that several laser emitters feed. They check how the
 * inputs merge, what each source and modifier pays, and which target leases are accepted,
 * refreshed or revoked. On first use, pink glazed terracotta is registered as a recording laser
 * target and lime glazed terracotta as a power-overriding modifier. Both hooks look up static maps
 * keyed by level and position, so only positions a helper has seeded react to a beam. Most tests
 * build the shared layout with fixture(), call LaserNetwork.processEmitter on sources and assert
 * on recorded contexts, machine power and stored energy. Fixture.close and finally blocks then
 * disable sources and remove map entries before the next test.
 */
package dev.miveza.gametest;

import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingIngredient;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.moakiee.ae2lt.me.key.LightningKey;

import dev.miveza.ModContent;
import dev.miveza.api.LaserEvents;
import dev.miveza.api.LaserExtensions;
import dev.miveza.config.MachineSettings;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationRecipes;
import dev.miveza.workstation.WorkstationStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Real matrix fan-in with target, modifier, costs, callbacks, and a workstation-consumer proof. */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserDeflectorMultiInputGameTests {
    /** A ten-block constraint range still lets graph discovery reach and merge both sources. */
    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void longerConstraintRangeStillDiscoversAndSumsEverySource(GameTestHelper h) {
        // The constraint range is a global config value, so the old value is saved here and
        // restored in the outer finally block. clearCache follows each set so that later reads see
        // the new value instead of a cached one.
        ModConfigSpec.IntValue setting = MachineSettings.LASER_CONSTRAINT_RANGE;
        int old = setting.get();
        setting.set(10);
        setting.clearCache();
        try {
            // The deflector sits at x 23 and the west emitter at x 3, with the constraint between
            // them at x 10 on the same z. The north emitter comes in from z 2. Both sources can
            // only merge if graph discovery still reaches the constraint with a range of ten.
            LaserMachineBlockEntity matrix = LaserMachineGameTests.build(h,
                    h.absolutePos(new BlockPos(23, 5, 12)), LaserKind.DEFLECTOR, Direction.NORTH);
            LaserMachineBlockEntity west = LaserMachineGameTests.build(h,
                    h.absolutePos(new BlockPos(3, 8, 12)), LaserKind.EMITTER, Direction.WEST);
            LaserMachineBlockEntity constraint = LaserMachineGameTests.build(h,
                    h.absolutePos(new BlockPos(10, 5, 12)), LaserKind.CONSTRAINT, Direction.WEST);
            LaserMachineBlockEntity north = LaserMachineGameTests.build(h,
                    h.absolutePos(new BlockPos(23, 8, 2)), LaserKind.EMITTER, Direction.NORTH);
            // Mode 1 marks the west and north faces as inputs and mode 2 marks the east and south
            // faces as outputs, the same mapping the matrix helper applies.
            matrix.setSideMode(Direction.WEST, 1);
            matrix.setSideMode(Direction.NORTH, 1);
            matrix.setSideMode(Direction.EAST, 2);
            matrix.setSideMode(Direction.SOUTH, 2);
            // Every node must form before anything is emitted, and every node gets 400k FE, the
            // constraint included, because modifiers pay from their own buffer and that payment is
            // checked below.
            for (LaserMachineBlockEntity node : List.of(matrix, west, constraint, north)) {
                node.checkStructure();
                h.assertTrue(node.formed(), "extended-range fixture forms " + node.kind());
                node.energy().load(400_000L);
            }
            // Both targets sit five blocks from the deflector's center, one east and one south,
            // matching the layout of fixture().
            BlockPos east = matrix.center().east(5);
            BlockPos south = matrix.center().south(5);
            target(h, east);
            target(h, south);
            // Worked numbers: each emitter pays 100k of its 400k, the matrix reports 200k, and
            // each output receives 100k of that 200k. The constraint also ends at 300k, so it paid
            // once for the merged batch and not once per source.
            try (Fixture f = new Fixture(h, west, north, matrix, east, south)) {
                LaserNetwork.processEmitter(west);
                LaserNetwork.processEmitter(north);
                h.assertTrue(matrix.currentPower() == 200_000L && f.received(east) == 100_000L
                                && f.received(south) == 100_000L,
                        "graph discovery follows the configured ten-block constraint range and merges both inputs exactly once");
                h.assertTrue(west.energy().stored() == 300_000L && north.energy().stored() == 300_000L
                                && constraint.energy().stored() == 300_000L,
                        "all source and modifier costs settle once");
            }
        } finally {
            // The restore runs even when an assertion throws, so a failure here cannot leave the
            // wider range active for later tests.
            setting.set(old);
            setting.clearCache();
        }
        h.succeed();
    }

    /**
     * Key for every recording map. Including the level as well as the position keeps equal
     * coordinates in different levels apart.
     */
    private record TargetKey(ServerLevel level, BlockPos position) {
    }

    /**
     * Contexts passed to accept for each seeded target, in arrival order. Fixture.received sums
     * their energy. Without an entry here the target rejects the beam.
     */
    private static final Map<TargetKey, List<LaserExtensions.TargetContext>> RECEIVED = new HashMap<>();
    /**
     * Power override per lime modifier position. Where no entry exists, the modifier returns null.
     */
    private static final Map<TargetKey, Long> MODIFIED_POWER = new HashMap<>();
    /**
     * Contexts passed to deactivate, recorded only for positions that target() seeded.
     */
    private static final Map<TargetKey, List<LaserExtensions.TargetContext>> DEACTIVATED = new HashMap<>();
    /**
     * Contexts passed to refreshLease, recorded only for positions that target() seeded.
     */
    private static final Map<TargetKey, List<LaserExtensions.TargetContext>> REFRESHED = new HashMap<>();
    /**
     * Optional per-target callbacks that tests install so they can disable sources from inside an
     * accept or a lease refresh, in the middle of a laser pass. target() never seeds these, so
     * they stay empty unless a test puts an entry.
     */
    private static final Map<TargetKey, Consumer<LaserExtensions.TargetContext>> ON_ACCEPT = new HashMap<>();
    private static final Map<TargetKey, Consumer<LaserExtensions.TargetContext>> ON_REFRESH = new HashMap<>();
    /**
     * Set once both hooks are registered, so later calls to target() only seed maps and place
     * blocks.
     */
    private static boolean hookRegistered;

    /**
     * Bundles the standard layout. Closing it disables both emitters and drops every map entry
     * tied to its two targets, so the next test reuses the shared static maps without stale
     * records. MODIFIED_POWER entries are left alone here; the tests that add them remove them.
     */
    private record Fixture(GameTestHelper helper, LaserMachineBlockEntity west, LaserMachineBlockEntity north,
                           LaserMachineBlockEntity matrix, BlockPos eastTarget, BlockPos southTarget)
            implements AutoCloseable {
        /**
         * Sums the energy of every accepted context at the position, so two 50k shares read as
         * 100k. A position that target() never seeded has no list here, and the lookup then throws
         * a NullPointerException.
         */
        long received(BlockPos position) {
            return RECEIVED.get(new TargetKey(helper.getLevel(), position)).stream()
                    .mapToLong(LaserExtensions.TargetContext::energy).sum();
        }

        @Override public void close() {
            // The sources are disabled before the maps are cleared, so any deactivate calls they
            // cause still find their lists, and those lists are discarded right after.
            west.setEnabled(false);
            north.setEnabled(false);
            RECEIVED.remove(new TargetKey(helper.getLevel(), eastTarget));
            RECEIVED.remove(new TargetKey(helper.getLevel(), southTarget));
            for (BlockPos pos : List.of(eastTarget, southTarget)) {
                TargetKey key = new TargetKey(helper.getLevel(), pos);
                DEACTIVATED.remove(key);
                REFRESHED.remove(key);
                ON_ACCEPT.remove(key);
                ON_REFRESH.remove(key);
            }
        }
    }

    /**
     * Registers the target and modifier hooks on the first call. It then seeds the received,
     * deactivated and refreshed lists for this position and only afterwards places the pink block,
     * so the block counts as a target from the moment it exists.
     */
    private static void target(GameTestHelper h, BlockPos position) {
        if (!hookRegistered) {
            LaserExtensions.registerTarget(BuiltInRegistries.BLOCK.getKey(Blocks.PINK_GLAZED_TERRACOTTA),
                    new LaserExtensions.LaserTarget() {
                        // The context is recorded before the ON_ACCEPT callback runs, so a
                        // callback that disables a source already sees its own arrival counted.
                        // Pink blocks at unseeded positions return false and take nothing.
                        @Override public boolean accept(LaserExtensions.TargetContext context) {
                            TargetKey key = new TargetKey(context.level(), context.position());
                            List<LaserExtensions.TargetContext> received = RECEIVED.get(key);
                            if (received == null) return false;
                            received.add(context);
                            Consumer<LaserExtensions.TargetContext> action = ON_ACCEPT.get(key);
                            if (action != null) action.accept(context);
                            return true;
                        }

                        // Records only at seeded positions; tests read these lists to count how
                        // many times each lease was revoked.
                        @Override public void deactivate(LaserExtensions.TargetContext context) {
                            List<LaserExtensions.TargetContext> records =
                                    DEACTIVATED.get(new TargetKey(context.level(), context.position()));
                            if (records != null) records.add(context);
                        }

                        // Records first, then runs the ON_REFRESH callback. This order lets a
                        // callback stop the last source during the refresh while the refresh
                        // itself is already counted.
                        @Override public void refreshLease(LaserExtensions.TargetContext context) {
                            TargetKey key = new TargetKey(context.level(), context.position());
                            List<LaserExtensions.TargetContext> records = REFRESHED.get(key);
                            if (records != null) records.add(context);
                            Consumer<LaserExtensions.TargetContext> action = ON_REFRESH.get(key);
                            if (action != null) action.accept(context);
                        }
                    });
            // Overrides only the power and passes the context's range through unchanged; null
            // means this position has no override.
            LaserExtensions.registerModifier(BuiltInRegistries.BLOCK.getKey(Blocks.LIME_GLAZED_TERRACOTTA),
                    context -> {
                        Long power = MODIFIED_POWER.get(new TargetKey(context.level(), context.position()));
                        return power == null ? null : new LaserExtensions.ModifierResult(power,
                                context.range());
                    });
            hookRegistered = true;
        }
        // Fresh empty lists replace any left from earlier use of the same position, so counts
        // start at zero.
        RECEIVED.put(new TargetKey(h.getLevel(), position), new ArrayList<>());
        DEACTIVATED.put(new TargetKey(h.getLevel(), position), new ArrayList<>());
        REFRESHED.put(new TargetKey(h.getLevel(), position), new ArrayList<>());
        h.getLevel().setBlockAndUpdate(position, Blocks.PINK_GLAZED_TERRACOTTA.defaultBlockState());
    }

    /**
     * Standard layout: a deflector built at (12,2,12) with west and north inputs and east and
     * south outputs, and two emitters ten blocks out at (2,5,12) and (12,5,2). Each emitter holds
     * 400k FE, and the targets sit five blocks east and south of the deflector's center.
     */
    private static Fixture fixture(GameTestHelper h) {
        LaserMachineBlockEntity matrix = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(12, 2, 12)), LaserKind.DEFLECTOR, Direction.NORTH);
        LaserMachineBlockEntity west = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(2, 5, 12)), LaserKind.EMITTER, Direction.WEST);
        LaserMachineBlockEntity north = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(12, 5, 2)), LaserKind.EMITTER, Direction.NORTH);
        matrix.setSideMode(Direction.WEST, 1);
        matrix.setSideMode(Direction.NORTH, 1);
        matrix.setSideMode(Direction.EAST, 2);
        matrix.setSideMode(Direction.SOUTH, 2);
        // Every part must form, otherwise the later energy assertions would measure a broken
        // structure instead of the routing.
        for (LaserMachineBlockEntity node : List.of(west, north, matrix)) {
            node.checkStructure();
            h.assertTrue(node.formed(), "multi-input fixture forms " + node.kind());
        }
        west.energy().load(400_000L);
        north.energy().load(400_000L);
        BlockPos east = matrix.center().east(5);
        BlockPos south = matrix.center().south(5);
        target(h, east);
        target(h, south);
        // The caller owns the returned Fixture and closes it with try-with-resources so the
        // emitters and map entries are released.
        return new Fixture(h, west, north, matrix, east, south);
    }

    /** Two independent sources arriving at the deflector merge before the output lease is refreshed. */
    @GameTest(template = "laser_empty")
    public static void twoSourcesThroughDifferentInputPortsConserveTotalOutput(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // Worked numbers: each source pays 100k of its 400k, the matrix sums 200k, and each
            // output settles a 50k share from each source, 100k in total.
            LaserNetwork.processEmitter(f.west());
            LaserNetwork.processEmitter(f.north());
            h.assertTrue(f.received(f.eastTarget()) == 100_000L
                            && f.received(f.southTarget()) == 100_000L,
                    "each output actually settles both 50k input shares in the same server batch");
            h.assertTrue(f.matrix().currentPower() == 200_000L,
                    "matrix reports the total of both accepted inputs");
            h.assertTrue(f.west().energy().stored() == 300_000L
                            && f.north().energy().stored() == 300_000L,
                    "each source pays exactly one 100k input batch");
        }
        h.succeed();
    }

    /** Stopping one contributor narrows the shared matrix lease while the other stays active. */
    @GameTest(template = "laser_empty")
    public static void stoppingOneSourcePreservesTheOtherSourcesMatrixLease(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            LaserNetwork.processEmitter(f.west());
            LaserNetwork.processEmitter(f.north());
            // Disabling west removes its 100k at once. The matrix keeps north's 100k and a lease
            // that still ends after the current game time.
            f.west().setEnabled(false);
            h.assertTrue(f.matrix().currentPower() == 100_000L
                            && f.matrix().activeUntil() > h.getLevel().getGameTime(),
                    "stopping one source leaves the other accepted input active at its own power");
            h.assertTrue(!f.north().segments().isEmpty(),
                    "the surviving source retains its output segments");
            // Disabling the last source must bring matrix power to zero.
            f.north().setEnabled(false);
            h.assertTrue(f.matrix().currentPower() == 0L, "the final source stop clears the matrix lease");
        }
        h.succeed();
    }

    /** An emitter without energy neither cancels nor charges the paid input of the same batch. */
    @GameTest(template = "laser_empty")
    public static void anUnpaidSourceCannotStopTheOtherPaidInput(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // North holds no energy and is processed first, so the batch starts from a source that
            // cannot pay. West's paid 100k must still settle as 50k per output while north stays
            // at zero.
            f.north().energy().load(0L);
            LaserNetwork.processEmitter(f.north());
            LaserNetwork.processEmitter(f.west());
            h.assertTrue(f.matrix().currentPower() == 100_000L
                            && f.received(f.eastTarget()) == 50_000L
                            && f.received(f.southTarget()) == 50_000L,
                    "starting the connected batch from an unpaid emitter still settles the independent paid input");
            h.assertTrue(f.west().energy().stored() == 300_000L
                            && f.north().energy().stored() == 0L,
                    "the unpaid input does not debit or cancel the paid source");
        }
        h.succeed();
    }

    /** Obstructing one input path only drops that source's contribution. */
    @GameTest(template = "laser_empty")
    public static void blockingOnlyOneInputDoesNotInvalidateTheSurvivingSourcePath(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            LaserNetwork.processEmitter(f.west());
            LaserNetwork.processEmitter(f.north());
            // Stone four blocks east of the west emitter's center sits in its path toward the
            // deflector. Ticking both sources re-checks each path on its own: west loses its
            // segments while north keeps delivering 100k.
            h.getLevel().setBlockAndUpdate(f.west().center().east(4), Blocks.STONE.defaultBlockState());
            LaserNetwork.tick(f.west());
            LaserNetwork.tick(f.north());
            h.assertTrue(f.west().segments().isEmpty() && !f.north().segments().isEmpty()
                            && f.matrix().currentPower() == 100_000L,
                    "each source watches its own input cells, so blocking west preserves north's 100k output");
        }
        h.succeed();
    }

    /** A source enabled after the matrix settled waits for the next batch. */
    @GameTest(template = "laser_empty")
    public static void enablingAnotherSourceCannotReopenTheSettledMatrixInTheSameTick(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // North is off while west settles the batch, then it is switched on and processed in
            // the same tick. Its 400k is untouched and both outputs stay at west's 50k, so the
            // matrix settles at most once per tick.
            f.north().setEnabled(false);
            LaserNetwork.processEmitter(f.west());
            f.north().setEnabled(true);
            LaserNetwork.processEmitter(f.north());
            h.assertTrue(f.west().energy().stored() == 300_000L
                            && f.north().energy().stored() == 400_000L,
                    "a late enabled input waits for the next batch and cannot charge the already settled source again");
            h.assertTrue(f.matrix().currentPower() == 100_000L
                            && f.received(f.eastTarget()) == 50_000L
                            && f.received(f.southTarget()) == 50_000L,
                    "the same physical matrix cannot duplicate its already settled output in the same server tick");
        }
        h.succeed();
    }

    /** A target callback that stops one source shrinks later outputs and refreshes earlier leases. */
    @GameTest(template = "laser_empty")
    public static void aTargetCallbackRemovingOneSourceReducesTheRemainingOutputAndAcceptedLease(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // Disabling west inside south's accept callback happens during delivery. South has
            // already received both 50k shares, while east, settled afterwards, gets only north's
            // 50k, and south's lease is refreshed once down to 50k. Only west is processed here,
            // so north's share also settled through west's call.
            ON_ACCEPT.put(new TargetKey(h.getLevel(), f.southTarget()), context -> f.west().setEnabled(false));
            LaserNetwork.processEmitter(f.west());
            h.assertTrue(f.received(f.southTarget()) == 100_000L
                            && f.received(f.eastTarget()) == 50_000L,
                    "after the first output callback stops west, the later physical output contains only north's 50k share");
            List<LaserExtensions.TargetContext> refreshed =
                    REFRESHED.get(new TargetKey(h.getLevel(), f.southTarget()));
            h.assertTrue(refreshed.size() == 1 && refreshed.getFirst().energy() == 50_000L,
                    "the already accepted target lease is refreshed to the surviving share without settling FE again");
        }
        h.succeed();
    }

    /** Stopping the last source from inside a lease refresh deactivates every target exactly once. */
    @GameTest(template = "laser_empty")
    public static void stoppingTheFinalSourceInsideLeaseRefreshRevokesEachTargetExactlyOnce(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // West stops when south accepts, which refreshes south's lease. The refresh callback
            // then stops north, the last source. Each target must see exactly one deactivate, and
            // no matrix power or segments may remain.
            TargetKey first = new TargetKey(h.getLevel(), f.southTarget());
            TargetKey second = new TargetKey(h.getLevel(), f.eastTarget());
            ON_ACCEPT.put(first, context -> f.west().setEnabled(false));
            ON_REFRESH.put(first, context -> f.north().setEnabled(false));
            LaserNetwork.processEmitter(f.west());
            h.assertTrue(DEACTIVATED.get(first).size() == 1 && DEACTIVATED.get(second).size() == 1,
                    "reentrant final-source stop during lease refresh revokes both accepted targets exactly once");
            h.assertTrue(f.matrix().currentPower() == 0L && f.west().segments().isEmpty()
                            && f.north().segments().isEmpty(),
                    "the reentrant lease callback leaves no surviving matrix power or output beam");
        }
        h.succeed();
    }

    /** Frame block above the emitter whose removal breaks its structure. */
    private static BlockPos sourceFrame(GameTestHelper h, LaserMachineBlockEntity source) {
        // Asserts that two blocks above the emitter's center hold a laser frame before a callback
        // removes it, so the removal really breaks the emitter's structure.
        BlockPos pos = source.center().above(2);
        h.assertTrue(h.getLevel().getBlockState(pos).is(LaserContent.FRAME.get()),
                "the callback removes a real required emitter frame");
        return pos;
    }

    /** Breaking the emitter from a modifier event aborts before any downstream fee or delivery. */
    @GameTest(template = "laser_deflector_empty")
    public static void breakingTheSourceDuringAModifierEventCannotPayOrDeliverDownstream(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // North is off and the south output is set to mode 0, so west's whole beam leaves
            // east. It passes a constraint five blocks east and three below the matrix center,
            // loaded with 100k, toward a target three blocks past the constraint's center.
            f.north().setEnabled(false);
            f.matrix().setSideMode(Direction.SOUTH, 0);
            LaserMachineBlockEntity constraint = LaserMachineGameTests.build(h,
                    f.matrix().center().east(5).below(3), LaserKind.CONSTRAINT, Direction.WEST);
            constraint.checkStructure();
            constraint.energy().load(100_000L);
            BlockPos endpoint = constraint.center().east(3);
            target(h, endpoint);
            BlockPos frame = sourceFrame(h, f.west());
            // The listener removes west's frame only for the BeforeModifier event at this
            // constraint, which breaks the source in the middle of the pass.
            Consumer<LaserEvents.BeforeModifier> callback = event -> {
                if (event.position.equals(constraint.getBlockPos())) {
                    h.getLevel().setBlockAndUpdate(frame, Blocks.AIR.defaultBlockState());
                }
            };
            NeoForge.EVENT_BUS.addListener(callback);
            try {
                LaserNetwork.processEmitter(f.west());
                // The constraint keeps its 100k and the endpoint records nothing, showing the pass
                // stopped before both the modifier fee and the delivery.
                h.assertTrue(constraint.energy().stored() == 100_000L
                                && RECEIVED.get(new TargetKey(h.getLevel(), endpoint)).isEmpty(),
                        "an event-broken emitter aborts before downstream modifier fees or target settlement");
            } finally {
                // The listener and the endpoint's lists are cleaned up here, because Fixture.close
                // only clears the two fixture targets.
                NeoForge.EVENT_BUS.unregister(callback);
                RECEIVED.remove(new TargetKey(h.getLevel(), endpoint));
                DEACTIVATED.remove(new TargetKey(h.getLevel(), endpoint));
                REFRESHED.remove(new TargetKey(h.getLevel(), endpoint));
            }
        }
        h.succeed();
    }

    /**
     * Breaks the emitter either from the focus's block-break of an obstruction or from the core emission
     * event, and checks that the core commits nothing.
     */
    private static void coreCallbackFixture(GameTestHelper h, boolean breakEvent) {
        try (Fixture f = fixture(h)) {
            // West alone feeds east, overridden to 1e9 FE by a modifier three blocks ahead of it,
            // into a focus with a core seven blocks past the focus's center.
            f.north().setEnabled(false);
            f.matrix().setSideMode(Direction.SOUTH, 0);
            BlockPos inputModifier = inputPower(h, f.west(), 1_000_000_000L);
            LaserMachineBlockEntity focus = LaserMachineGameTests.build(h,
                    f.matrix().center().east(5).below(3), LaserKind.FOCUS, Direction.WEST);
            focus.checkStructure();
            LaserMachineBlockEntity core = LaserMachineGameTests.build(h, focus.center().east(7),
                    LaserKind.CORE, Direction.WEST);
            core.checkStructure();
            BlockPos frame = sourceFrame(h, f.west());
            BlockPos obstruction = focus.center().east(2);
            // For the break variant, stone two blocks east of the focus center gives the focus an
            // obstruction, and the listener reacts to that stone's BreakEvent. The other variant
            // reacts to BeforeCoreEmission at the core. Either listener removes west's frame.
            if (breakEvent) {
                h.getLevel().setBlockAndUpdate(obstruction, Blocks.STONE.defaultBlockState());
            }
            Consumer<BlockEvent.BreakEvent> onBreak = event -> {
                if (event.getPos().equals(obstruction)) {
                    h.getLevel().setBlockAndUpdate(frame, Blocks.AIR.defaultBlockState());
                }
            };
            Consumer<LaserEvents.BeforeCoreEmission> onCore = event -> {
                if (event.position.equals(core.getBlockPos())) {
                    h.getLevel().setBlockAndUpdate(frame, Blocks.AIR.defaultBlockState());
                }
            };
            if (breakEvent) {
                NeoForge.EVENT_BUS.addListener(onBreak);
            } else {
                NeoForge.EVENT_BUS.addListener(onCore);
            }
            try {
                LaserNetwork.processEmitter(f.west());
                // Core remainder 0, power 0 and collapse start tick -1 together show that no core
                // energy or animation was committed.
                h.assertTrue(core.coreRemainder() == 0L && core.currentPower() == 0L
                                && core.collapseStartTick() == -1L,
                        "breaking the source inside the focus/core callback cannot commit core energy or animation");
            } finally {
                // Only the listener added above is unregistered. The input modifier's power entry
                // is removed here because close leaves MODIFIED_POWER alone.
                NeoForge.EVENT_BUS.unregister(breakEvent ? onBreak : onCore);
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), inputModifier));
            }
        }
    }

    @GameTest(template = "laser_deflector_empty")
    public static void breakingTheSourceDuringFocusBlockProtectionCannotSettleTheCore(GameTestHelper h) {
        // true selects the variant that breaks the source from the BreakEvent of the stone in
        // front of the focus.
        coreCallbackFixture(h, true);
        h.succeed();
    }

    @GameTest(template = "laser_deflector_empty")
    public static void breakingTheSourceDuringCoreEmissionCannotCommitCoreEnergy(GameTestHelper h) {
        // false selects the variant that breaks the source from the BeforeCoreEmission event at
        // the core.
        coreCallbackFixture(h, false);
        h.succeed();
    }

    /** Routing an emitter into a deflector batch deactivates the target it reached directly before. */
    @GameTest(template = "laser_empty")
    public static void joiningABatchRevokesTheSourcesPreviousOrdinaryTarget(GameTestHelper h) {
        // A lone emitter with 400k, built without a Fixture, so its cleanup is done by hand in the
        // finally block.
        LaserMachineBlockEntity source = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(2, 5, 12)), LaserKind.EMITTER, Direction.WEST);
        source.checkStructure();
        source.energy().load(400_000L);
        BlockPos originalTarget = source.center().east(5);
        target(h, originalTarget);
        BlockPos output = h.absolutePos(new BlockPos(17, 5, 12));
        try {
            // The first pass has no deflector in place and must give the target five blocks east
            // of the emitter exactly one direct arrival.
            LaserNetwork.processEmitter(source);
            h.assertTrue(RECEIVED.get(new TargetKey(h.getLevel(), originalTarget)).size() == 1,
                    "the source first owns an ordinary direct target lease");
            // A deflector centered at (12,5,12) with only a west input and an east output is
            // added, and a new target goes five blocks east of its center at (17,5,12). The second
            // pass sends the same source through that batch, and the earlier direct target must be
            // deactivated exactly once.
            matrix(h, h.absolutePos(new BlockPos(12, 5, 12)), new Direction[]{Direction.WEST},
                    new Direction[]{Direction.EAST});
            target(h, output);
            LaserNetwork.processEmitter(source);
            h.assertTrue(DEACTIVATED.get(new TargetKey(h.getLevel(), originalTarget)).size() == 1,
                    "moving the same source into a real deflector batch revokes its prior ordinary target exactly once");
        } finally {
            source.setEnabled(false);
            for (BlockPos pos : List.of(originalTarget, output)) {
                TargetKey key = new TargetKey(h.getLevel(), pos);
                RECEIVED.remove(key);
                DEACTIVATED.remove(key);
                REFRESHED.remove(key);
            }
        }
        h.succeed();
    }

    /** Processing the same source twice in one tick settles the connected batch only once. */
    @GameTest(template = "laser_empty")
    public static void repeatingTheSameInputPortCannotSettleAnotherBatchInTheSameTick(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // A second west call in the same tick must not settle again, so both outputs stay at
            // 100k.
            LaserNetwork.processEmitter(f.west());
            LaserNetwork.processEmitter(f.west());
            h.assertTrue(f.received(f.eastTarget()) == 100_000L
                            && f.received(f.southTarget()) == 100_000L,
                    "a repeated source call cannot duplicate the connected circuit's paid batch");
            // North's share already settled through west's first call. Processing north now adds
            // nothing, and the earlier repeated west call has not taken north's place either.
            LaserNetwork.processEmitter(f.north());
            h.assertTrue(f.received(f.eastTarget()) == 100_000L
                            && f.received(f.southTarget()) == 100_000L,
                    "a repeated west input does not consume the independent north input claim");
        }
        h.succeed();
    }

    /** Places a power-overriding modifier three blocks in front of the source. */
    private static BlockPos inputPower(GameTestHelper h, LaserMachineBlockEntity source, long power) {
        // The modifier goes three blocks from the emitter's center along its forward() direction.
        // Its power entry is registered before the block is placed so the first pass sees the
        // override.
        BlockPos pos = source.center().relative(source.forward(), 3);
        MODIFIED_POWER.put(new TargetKey(h.getLevel(), pos), power);
        h.getLevel().setBlockAndUpdate(pos, Blocks.LIME_GLAZED_TERRACOTTA.defaultBlockState());
        return pos;
    }

    /** Runs the action with a temporary iron-to-gold workstation recipe installed. */
    private static void withWorkstationRecipe(GameTestHelper h, Runnable action) {
        RecipeManager manager = h.getLevel().getRecipeManager();
        // The current catalog is copied before the change, so the finally block restores exactly
        // the earlier list.
        List<RecipeHolder<?>> original = List.copyOf(manager.getRecipes());
        // Temporary recipe: one iron ingot in, two gold ingots out, with the lightning tier set to
        // EXTREME_HIGH_VOLTAGE.
        OverloadProcessingRecipe recipe = new OverloadProcessingRecipe(10000,
                List.of(new OverloadProcessingIngredient(Ingredient.of(Items.IRON_INGOT), 1)),
                FluidStack.EMPTY, List.of(new ItemStack(Items.GOLD_INGOT, 2)), FluidStack.EMPTY, Long.MAX_VALUE,
                Integer.MAX_VALUE, LightningKey.Tier.EXTREME_HIGH_VOLTAGE);
        ArrayList<RecipeHolder<?>> catalog = new ArrayList<>(original);
        catalog.add(new RecipeHolder<>(ModContent.id("workstation_test/multi_input"), recipe));
        manager.replaceRecipes(catalog);
        try {
            action.run();
        } finally {
            // The restore and WorkstationRecipes.invalidate run in finally, so they happen even
            // when the action's assertion throws.
            manager.replaceRecipes(original);
            WorkstationRecipes.invalidate();
        }
    }

    /** Two exact 500T inputs reach exactly the 1PFE combined limit. */
    @GameTest(template = "laser_empty")
    public static void multipleInputsConserveExactlyOnePfeAtTheBoundary(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // Worked numbers: 5e14 + 5e14 = 1e15 exactly. Each output receives half, 5e14, and the
            // matrix reports the full 1e15, so the 1PFE limit is inclusive and the long sum does
            // not overflow.
            BlockPos westModifier = inputPower(h, f.west(), 500_000_000_000_000L);
            BlockPos northModifier = inputPower(h, f.north(), 500_000_000_000_000L);
            try {
                LaserNetwork.processEmitter(f.west());
                LaserNetwork.processEmitter(f.north());
                h.assertTrue(f.received(f.eastTarget()) == 500_000_000_000_000L
                                && f.received(f.southTarget()) == 500_000_000_000_000L,
                        "two half-PFE inputs settle exactly 1PFE, with no overflow or lost input");
                h.assertTrue(f.matrix().currentPower() == 1_000_000_000_000_000L,
                        "the exact combined 1PFE boundary remains active");
                // Every published segment of both sources must stay at or below 1e15.
                h.assertTrue(f.west().segments().stream()
                                        .allMatch(segment -> segment.energy() <= 1_000_000_000_000_000L)
                                && f.north().segments().stream()
                                        .allMatch(segment -> segment.energy() <= 1_000_000_000_000_000L),
                        "every published contribution respects the existing 1PFE beam limit");
            } finally {
                // Both overrides are removed here, since Fixture.close leaves MODIFIED_POWER
                // untouched.
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), westModifier));
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), northModifier));
            }
        }
        h.succeed();
    }

    /** Two branches can leave the same emitter, rejoin, and still reach a single target beam. */
    @GameTest(template = "laser_deflector_empty")
    public static void twoBranchesFromOneEmitterCanEnterDifferentPortsOfTheSameMatrix(GameTestHelper h) {
        // Routing: the first deflector splits its west input east and south. The east branch turns
        // south at east 8, and the south branch turns east at south 8. Both then enter the
        // deflector at east 8, south 8 through its north and west inputs, and that deflector
        // outputs east.
        BlockPos firstCenter = h.absolutePos(new BlockPos(12, 5, 12));
        matrix(h, firstCenter, new Direction[]{Direction.WEST},
                new Direction[]{Direction.EAST, Direction.SOUTH});
        matrix(h, firstCenter.east(8), new Direction[]{Direction.WEST}, new Direction[]{Direction.SOUTH});
        matrix(h, firstCenter.south(8), new Direction[]{Direction.NORTH}, new Direction[]{Direction.EAST});
        LaserMachineBlockEntity merged = matrix(h, firstCenter.east(8).south(8),
                new Direction[]{Direction.NORTH, Direction.WEST}, new Direction[]{Direction.EAST});
        LaserMachineBlockEntity source = LaserMachineGameTests.build(h, firstCenter.west(10),
                LaserKind.EMITTER, Direction.WEST);
        source.checkStructure();
        // The emitter holds exactly 100k, the amount one batch costs in the fixture tests.
        source.energy().load(100_000L);
        h.assertTrue(source.formed(), "split-and-rejoin emitter forms");
        BlockPos target = merged.center().east(5);
        target(h, target);
        try {
            LaserNetwork.processEmitter(source);
            List<LaserExtensions.TargetContext> arrivals = RECEIVED.get(new TargetKey(h.getLevel(), target));
            // The two 50k branches must reach the target as one 100k context, not as two arrivals.
            h.assertTrue(arrivals.size() == 1 && arrivals.getFirst().energy() == 100_000L,
                    "two real 50k branches rejoin into one physical 100k output beam");
            h.assertTrue(merged.currentPower() == 100_000L,
                    "same-source fan-in reports both accepted branch inputs");
        } finally {
            source.setEnabled(false);
            RECEIVED.remove(new TargetKey(h.getLevel(), target));
        }
        h.succeed();
    }

    /** Power returning to another input of its original splitter cannot re-enter and amplify the beam. */
    @GameTest(template = "laser_deflector_empty")
    public static void aLoopReturningThroughAnotherInputPortCannotAmplifyThePaidBeam(GameTestHelper h) {
        BlockPos firstCenter = h.absolutePos(new BlockPos(12, 5, 12));
        // The first deflector takes west and south inputs and outputs east and north. Its east
        // branch passes three turning deflectors (east 8, then east 8 south 8, then south 8) and
        // comes back into its own south input.
        LaserMachineBlockEntity first = matrix(h, firstCenter,
                new Direction[]{Direction.WEST, Direction.SOUTH},
                new Direction[]{Direction.EAST, Direction.NORTH});
        matrix(h, firstCenter.east(8), new Direction[]{Direction.WEST}, new Direction[]{Direction.SOUTH});
        matrix(h, firstCenter.east(8).south(8), new Direction[]{Direction.NORTH},
                new Direction[]{Direction.WEST});
        matrix(h, firstCenter.south(8), new Direction[]{Direction.EAST}, new Direction[]{Direction.NORTH});
        LaserMachineBlockEntity source = LaserMachineGameTests.build(h, firstCenter.west(10),
                LaserKind.EMITTER, Direction.WEST);
        source.checkStructure();
        source.energy().load(100_000L);
        h.assertTrue(source.formed(), "loop emitter forms");
        BlockPos target = first.center().north(5);
        target(h, target);
        try {
            LaserNetwork.processEmitter(source);
            List<LaserExtensions.TargetContext> arrivals = RECEIVED.get(new TargetKey(h.getLevel(), target));
            // Only the 50k north branch arrives, and only once. The 50k that loops back is not
            // added to it again.
            h.assertTrue(arrivals.size() == 1 && arrivals.getFirst().energy() == 50_000L,
                    "the returning 50k branch stops before revisiting the splitter through its other input");
        } finally {
            source.setEnabled(false);
            RECEIVED.remove(new TargetKey(h.getLevel(), target));
        }
        h.succeed();
    }

    /** The merged output crosses real modifiers once, feeds the core, and publishes one particle. */
    @GameTest(template = "laser_deflector_empty")
    public static void mergedOutputTraversesOrdinaryModifiersAndActuallyEmitsParticles(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // The south output is switched off so the merged beam leaves only east.
            f.matrix().setSideMode(Direction.SOUTH, 0);
            // Each source is overridden to 256G, so the merged input is 512G.
            BlockPos westModifier = inputPower(h, f.west(), 256_000_000_000L);
            BlockPos northModifier = inputPower(h, f.north(), 256_000_000_000L);
            // Downstream chain: constraint, enhancement and focus at 5, 7 and 9 blocks east of the
            // matrix center and three below it. The core sits seven blocks east of the focus
            // center, and the receiver six blocks east and three below the core's block position.
            LaserMachineBlockEntity constraint = LaserMachineGameTests.build(h,
                    f.matrix().center().east(5).below(3), LaserKind.CONSTRAINT, Direction.WEST);
            LaserMachineBlockEntity enhancement = LaserMachineGameTests.build(h,
                    f.matrix().center().east(7).below(3), LaserKind.ENHANCEMENT, Direction.WEST);
            LaserMachineBlockEntity focus = LaserMachineGameTests.build(h,
                    f.matrix().center().east(9).below(3), LaserKind.FOCUS, Direction.WEST);
            LaserMachineBlockEntity core = LaserMachineGameTests.build(h, focus.center().east(7),
                    LaserKind.CORE, Direction.WEST);
            LaserMachineBlockEntity receiver = LaserMachineGameTests.build(h,
                    core.getBlockPos().east(6).below(3), LaserKind.RECEIVER, Direction.WEST);
            for (LaserMachineBlockEntity node : List.of(constraint, enhancement, focus, core, receiver)) {
                node.checkStructure();
                h.assertTrue(node.formed(), "ordinary downstream fixture forms " + node.kind());
            }
            // Each modifier gets 100k, and each must end at zero, which is one payment each.
            constraint.energy().load(100_000L);
            enhancement.energy().load(100_000L);
            try {
                LaserNetwork.processEmitter(f.west());
                LaserNetwork.processEmitter(f.north());
                // Worked numbers: 256G + 256G = 512G, and focus and core both read
                // 512_000_100_000, 100_000 above that sum, from a single crossing of the chain.
                h.assertTrue(focus.currentPower() == 512_000_100_000L
                                && core.currentPower() == 512_000_100_000L,
                        "one merged 512G beam crosses the real constraint, enhancement and focus exactly once");
                h.assertTrue(constraint.energy().stored() == 0L
                                && enhancement.energy().stored() == 0L,
                        "each ordinary modifier pays once for the combined batch");
                // The receiver holds one particle and the core keeps a 100_000 remainder.
                h.assertTrue(receiver.particles().stored() == 1L && core.coreRemainder() == 100_000L,
                        "the real core settles one whole particle from both half-particle inputs and preserves exact remainder");
                // Counts particle segments across both emitters' segments. The total must be 1, so
                // the single settled particle is not drawn once per source.
                long renderedParticles = Stream.concat(f.west().segments().stream(),
                                f.north().segments().stream())
                        .filter(segment -> segment.particle())
                        .mapToLong(segment -> segment.particleCount()).sum();
                h.assertTrue(renderedParticles == 1L,
                        "all emitter visuals publish the one settled particle only once");
                // After west stops, focus, core and receiver drop to 256_000_050_000, exactly half
                // of 512_000_100_000, because north's share keeps its downstream leases.
                f.west().setEnabled(false);
                h.assertTrue(focus.currentPower() == 256_000_050_000L
                                && core.currentPower() == 256_000_050_000L
                                && receiver.currentPower() == 256_000_050_000L,
                        "stopping one contributor preserves the other contributor's downstream core and receiver lease");
            } finally {
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), westModifier));
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), northModifier));
                // Receiver particles are reset so the next test does not start with this particle.
                receiver.particles().load(0L);
            }
        }
        h.succeed();
    }

    /** Two sub-threshold sources form the one coherent beam required by the real workstation receiver. */
    @GameTest(template = "laser_deflector_empty")
    public static void twoWeakInputsMergeAboveTheWorkstationsSingleBeamThreshold(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // The south output is off. The workstation controller goes eleven blocks east and
            // three below the matrix center, its template is placed facing east block by block,
            // and its receiver port must land on the fixture's east target position.
            f.matrix().setSideMode(Direction.SOUTH, 0);
            BlockPos controller = f.matrix().center().east(11).below(3);
            for (Map.Entry<BlockPos, BlockState> entry
                    : WorkstationStructure.template(controller, Direction.EAST).entrySet()) {
                h.getLevel().setBlockAndUpdate(entry.getKey(), entry.getValue());
            }
            HighEnergyWorkstationBlockEntity workstation = (HighEnergyWorkstationBlockEntity)
                    h.getLevel().getBlockEntity(controller);
            workstation.checkStructure();
            h.assertTrue(workstation.formed() && workstation.receiver().equals(f.eastTarget()),
                    "merged beam meets the real workstation port");
            // Each source is overridden to 600M; the test name places that below the workstation's
            // single-beam threshold, while the merged 1.2G is above it.
            BlockPos westModifier = inputPower(h, f.west(), 600_000_000L);
            BlockPos northModifier = inputPower(h, f.north(), 600_000_000L);
            try {
                LaserNetwork.processEmitter(f.west());
                LaserNetwork.processEmitter(f.north());
                h.assertTrue(workstation.currentPower() == 1_200_000_000L,
                        "two sub-threshold 600M inputs become one physical 1.2G workstation beam");
                // Worked numbers: 1024 iron ingots are inserted into input slot 0 and two ticks
                // run. The input must empty and the output must hold 2048 gold, which is 1024 × 2
                // from the temporary recipe.
                withWorkstationRecipe(h, () -> {
                    workstation.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1024L, false);
                    workstation.tick();
                    workstation.tick();
                    h.assertTrue(workstation.inputs().count(0) == 0
                                    && workstation.outputs().count(0) == 2048,
                            "the physically merged above-threshold beam actually processes one real material batch");
                });
                // Stopping west lowers the workstation to north's 600M, and stopping north then
                // brings it to zero.
                f.west().setEnabled(false);
                h.assertTrue(workstation.currentPower() == 600_000_000L,
                        "stopping one contributor immediately lowers the shared workstation lease without delivering energy again");
                f.north().setEnabled(false);
                h.assertTrue(workstation.currentPower() == 0L,
                        "stopping the final contributor revokes the combined source lease");
            } finally {
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), westModifier));
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), northModifier));
            }
        }
        h.succeed();
    }

    /** More than 1PFE in the merged contribution is rejected before either branch performs work. */
    @GameTest(template = "laser_empty")
    public static void combinedInputAboveOnePfeStopsTheWholeMatrixBeforeDelivery(GameTestHelper h) {
        try (Fixture f = fixture(h)) {
            // Worked numbers: 5e14 + (5e14 + 1) = 1e15 + 1, one FE over the limit. Neither target
            // may receive anything, the matrix reads zero, and its status is "beam_limit".
            BlockPos westModifier = inputPower(h, f.west(), 500_000_000_000_000L);
            BlockPos northModifier = inputPower(h, f.north(), 500_000_000_000_001L);
            try {
                LaserNetwork.processEmitter(f.west());
                LaserNetwork.processEmitter(f.north());
                h.assertTrue(f.received(f.eastTarget()) == 0L
                                && f.received(f.southTarget()) == 0L
                                && f.matrix().currentPower() == 0L
                                && f.matrix().status().equals("beam_limit"),
                        "1PFE plus one FE aborts the complete matrix output before any partial input is delivered");
            } finally {
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), westModifier));
                MODIFIED_POWER.remove(new TargetKey(h.getLevel(), northModifier));
            }
        }
        h.succeed();
    }

    /** Builds a formed deflector with only the given horizontal sides set as inputs and outputs. */
    private static LaserMachineBlockEntity matrix(GameTestHelper h, BlockPos center, Direction[] inputs,
                                                  Direction[] outputs) {
        // The structure is built three blocks below the given point, the same offset the other
        // helpers use when placing machines relative to a center.
        LaserMachineBlockEntity matrix = LaserMachineGameTests.build(h, center.below(3), LaserKind.DEFLECTOR,
                Direction.NORTH);
        // All four horizontal sides are reset to mode 0 first, so only the listed ports are
        // active. Outputs are applied last, so a side listed as both input and output ends up as
        // an output.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            matrix.setSideMode(side, 0);
        }
        for (Direction side : inputs) {
            matrix.setSideMode(side, 1);
        }
        for (Direction side : outputs) {
            matrix.setSideMode(side, 2);
        }
        // Structure is checked only after the side modes are set, and the deflector must form
        // before it is returned.
        matrix.checkStructure();
        h.assertTrue(matrix.formed(), "routing fixture deflector forms");
        return matrix;
    }
}

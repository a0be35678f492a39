/*
 * Tests the high energy workstation under changed machine settings: parallel ceiling, strict laser
 * threshold, cycle length, slot and tank capacity, and per-kind export limits. Each test builds a
 * workstation with WorkstationGameTests.build and wraps its body in withSettings, which swaps
 * config values and restores them afterwards. Tests that run a batch also wrap it in withRecipe,
 * which installs a recipe taking one iron ingot in the server recipe manager; they then feed a
 * laser, call tick() by hand, and assert counts in inputs, outputs, tanks and the menu. Tests of
 * over-cap behaviour store goods first and lower the caps afterwards. setOutputFluid presets
 * output fluid through the saved tag, and withTargets and withProvider expose capped receivers
 * (BulkItems, a FluidTank, and BudgetStorage on the ME grid) at a neighbouring Stone block.
 */
package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.core.definitions.AEBlocks;

import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingIngredient;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.mojang.authlib.GameProfile;

import dev.miveza.ModContent;
import dev.miveza.config.MachineSettings;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.HighEnergyWorkstationMenu;
import dev.miveza.workstation.HighEnergyWorkstationRecipe;
import dev.miveza.workstation.WorkstationRecipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.IBlockCapabilityProvider;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * With prefixing turned off, each test's "laser_empty" template is looked up in the holder's
 * namespace without the class name prepended.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class WorkstationConfigurationGameTests {
    /**
     * A parallel ceiling of 2^21 = 2,097,152, one iron ingot per operation and 4,096 gold per
     * operation give 2^33 = 8,589,934,592 products. That is four times one slot's
     * Integer.MAX_VALUE bound, so the batch fits only when it is spread over several of the nine
     * slots. Settings are applied before build, so the machine is created and run under the raised
     * limits.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation")
    public static void doubledParallelCeilingCommitsMoreThanEightBillionProducts(GameTestHelper h) {
        withSettings(Map.of(MachineSettings.WORKSTATION_MAX_PARALLEL, 1 << 21,
                MachineSettings.WORKSTATION_SLOT_CAPACITY, Integer.MAX_VALUE), () -> {
            var workstation = WorkstationGameTests.build(h, Direction.NORTH);
            // The long count equals the parallel ceiling, so one batch should drain slot 0
            // exactly.
            workstation.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1 << 21, false);
            var recipe = new OverloadProcessingRecipe(10000, List.of(new OverloadProcessingIngredient(
                    Ingredient.of(Items.IRON_INGOT), 1)), FluidStack.EMPTY,
                    List.of(new ItemStack(Items.GOLD_INGOT, 4_096)), FluidStack.EMPTY, 5, 1,
                    LightningKey.Tier.HIGH_VOLTAGE);
            withRecipe(h, recipe, () -> {
                // The laser amount is far above any threshold in these tests; the assertion
                // expects the whole batch to be committed after the two ticks that follow.
                workstation.receiveLaser(Direction.NORTH, 2_000_000_000L, h.getLevel().getGameTime());
                workstation.tick();
                workstation.tick();
                long actual = 0;
                // Sums the nine output slots into a long, because the expected total is beyond int
                // range.
                for (int slot = 0; slot < 9; slot++) actual += workstation.outputs().count(slot);
                h.assertTrue(workstation.inputs().empty() && workstation.lastParallel() == 1 << 21
                        && actual == 8_589_934_592L,
                        "doubled maximum settles the full batch across bounded output slots without overflow");
            });
        });
        h.succeed();
    }

    /**
     * Threshold 10, parallel 7, cycle 3 ticks. A laser of exactly 10 must not start anything, so
     * the gate is strictly greater-than. With 11, ticks one and two only advance progress to 2 and
     * leave goods untouched. Tick three consumes 7 iron and adds 7 × 2 = 14 gold from the default
     * recipe, leaving 100 − 7 = 93.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation")
    public static void configuredStrictGateParallelAndCycleCommitOnlyAtThirdTick(GameTestHelper h) {
        withSettings(Map.of(MachineSettings.WORKSTATION_LASER_THRESHOLD, 10L,
                MachineSettings.WORKSTATION_MAX_PARALLEL, 7, MachineSettings.WORKSTATION_CYCLE_TICKS, 3), () -> {
            var workstation = WorkstationGameTests.build(h, Direction.NORTH);
            workstation.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 100, false);
            withRecipe(h, () -> {
                workstation.receiveLaser(Direction.NORTH, 10, h.getLevel().getGameTime());
                workstation.tick();
                workstation.tick();
                workstation.tick();
                h.assertTrue(workstation.progress() == 0 && workstation.inputs().count(0) == 100,
                        "equal configured threshold never starts a batch");
                workstation.receiveLaser(Direction.NORTH, 11, h.getLevel().getGameTime());
                workstation.tick();
                workstation.tick();
                h.assertTrue(workstation.progress() == 2 && workstation.inputs().count(0) == 100
                        && workstation.outputs().empty(),
                        "two qualifying ticks reserve without debiting a three-tick batch");
                workstation.tick();
                h.assertTrue(workstation.lastParallel() == 7 && workstation.inputs().count(0) == 93
                        && workstation.outputs().count(0) == 14,
                        "third tick atomically commits exactly seven configured operations");
            });
        });
        h.succeed();
    }

    /**
     * 200 iron and 2,000 mB of water are stored and saved under the default limits. The limits
     * then drop to 100 items and 1,000 mB and the saved tag is reloaded, so the machine holds more
     * than its new caps allow.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation")
    public static void loweringCapacitiesKeepsSavedGoodsAndRejectsOnlyNewInserts(GameTestHelper h) {
        var workstation = WorkstationGameTests.build(h, Direction.NORTH);
        workstation.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 200, false);
        workstation.fluidAutomation(Direction.UP).fill(new FluidStack(Fluids.WATER, 2_000), IFluidHandler.FluidAction.EXECUTE);
        var saved = workstation.saveMachine(h.getLevel().registryAccess());
        withSettings(Map.of(MachineSettings.WORKSTATION_SLOT_CAPACITY, 100,
                MachineSettings.WORKSTATION_TANK_CAPACITY, 1_000), () -> {
            workstation.loadMachine(saved, h.getLevel().registryAccess());
            workstation.checkStructure();
            var items = workstation.automation(Direction.UP);
            var fluids = workstation.fluidAutomation(Direction.UP);
            h.assertTrue(workstation.inputs().count(0) == 200 && workstation.fluidInput().getAmount() == 2_000,
                    "lower operating limits retain saved quantities");
            h.assertTrue(items.getSlotLimit(0) == 100 && fluids.getTankCapacity(0) == 1_000,
                    "capabilities report configured operating limits");
            // Covers both the simulated and the executing path; each must accept nothing, because
            // the stored amounts already exceed the caps.
            for (boolean simulate : new boolean[] {true, false}) {
                h.assertTrue(workstation.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1, simulate) == 0,
                        "over-cap item insertion returns zero, never negative");
                h.assertTrue(fluids.fill(new FluidStack(Fluids.WATER, 1), simulate
                        ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE) == 0,
                        "over-cap fluid insertion returns zero");
            }
            // A second save and load under the lowered caps checks that writing the tag does not
            // clamp the excess.
            var roundTrip = workstation.saveMachine(h.getLevel().registryAccess());
            workstation.loadMachine(roundTrip, h.getLevel().registryAccess());
            workstation.checkStructure();
            h.assertTrue(workstation.inputs().count(0) == 200 && workstation.fluidInput().getAmount() == 2_000,
                    "saving below operating capacity does not discard excess");
            // Extracting 64 items and draining 500 mB must still work from over-cap storage.
            h.assertTrue(workstation.inputs().extract(0, 64, false).getCount() == 64
                    && workstation.manualFluidHandler(false).drain(500, IFluidHandler.FluidAction.EXECUTE).getAmount() == 500,
                    "existing over-cap goods remain available for normal extraction");
        });
        h.succeed();
    }

    /**
     * Slot capacity is raised to Integer.MAX_VALUE and all nine input and nine output slots hold
     * 2,000,000,000 each. The menu must report each of these quantities while its slot stacks
     * carry a count of one.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation")
    public static void raisedItemCapacityRoundTripsTenDigitCountsAndMenuQuantities(GameTestHelper h) {
        withSettings(Map.of(MachineSettings.WORKSTATION_SLOT_CAPACITY, Integer.MAX_VALUE), () -> {
            var workstation = WorkstationGameTests.build(h, Direction.NORTH);
            for (int slot = 0; slot < 9; slot++) {
                workstation.inputs().insert(slot, new ItemStack(Items.IRON_INGOT), 2_000_000_000L, false);
                workstation.outputs().insert(slot, new ItemStack(Items.GOLD_INGOT), 2_000_000_000L, false);
            }
            var saved = workstation.saveMachine(h.getLevel().registryAccess());
            workstation.loadMachine(saved, h.getLevel().registryAccess());
            workstation.checkStructure();
            var player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(),
                    "configured-workstation"));
            player.setPos(workstation.getBlockPos().getCenter());
            // Menu slots 0–8 mirror the inputs and 9–17 the outputs, which is how this loop and
            // the large-batch test read them.
            var menu = new HighEnergyWorkstationMenu(11, player.getInventory(), workstation);
            // Set as the player's open container; it is put back to the inventory menu at the end
            // of the test.
            player.containerMenu = menu;
            menu.broadcastChanges();
            for (int slot = 0; slot < 18; slot++) {
                h.assertTrue(menu.quantity(slot) == 2_000_000_000L
                                && menu.getSlot(slot).getItem().getCount() == 1,
                        "all eighteen ten-digit quantities sync independently of legal count-one prototypes");
            }
            // Slot 0 already holds 2,000,000,000, so inserting Long.MAX_VALUE may add only
            // 2,147,483,647 − 2,000,000,000 = 147,483,647. The returned accepted amount must equal
            // that figure.
            h.assertTrue(workstation.inputs().insert(0, new ItemStack(Items.IRON_INGOT), Long.MAX_VALUE, false)
                    == Integer.MAX_VALUE - 2_000_000_000L
                    && workstation.inputs().count(0) == Integer.MAX_VALUE,
                    "insertion saturates exactly at configured integer storage bound");
            player.containerMenu = player.inventoryMenu;
        });
        h.succeed();
    }

    /**
     * 200 gold and 2,000 mB of lava are stored first, then the caps drop to 100 and 1,000. The
     * receivers take 25 items and 250 mB, leaving 175 and 1,750. On the second tick both receivers
     * are full, and the remainders must stay exactly as they were.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation")
    public static void overCapOutputsSurvivePartialAndRejectedAutomaticTransfers(GameTestHelper h) {
        var workstation = WorkstationGameTests.build(h, Direction.NORTH);
        workstation.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 200, false);
        setOutputFluid(h, workstation, 2_000);
        var items = new BulkItems(25);
        var fluid = new FluidTank(250);
        withSettings(Map.of(MachineSettings.WORKSTATION_SLOT_CAPACITY, 100,
                MachineSettings.WORKSTATION_TANK_CAPACITY, 1_000), () -> {
            // A Stone block north of the workstation exposes the capped item handler and the 250
            // mB tank for the duration of the action.
            withTargets(h, workstation.getBlockPos().north(), items, fluid, () -> {
                workstation.setEject(true);
                workstation.tick();
                h.assertTrue(items.count == 25 && workstation.outputs().count(0) == 175
                                && fluid.getFluidAmount() == 250 && workstation.fluidOutput().getAmount() == 1_750,
                        "partial recipients preserve exact reserved remainders even above new capacities");
                workstation.tick();
                h.assertTrue(items.count == 25 && workstation.outputs().count(0) == 175
                                && fluid.getFluidAmount() == 250 && workstation.fluidOutput().getAmount() == 1_750,
                        "fully rejected follow-up transfers cannot discard existing excess");
            });
            // Eject is switched off before the settings are restored.
            workstation.setEject(false);
        });
        h.succeed();
    }

    /**
     * 20 iron with parallel 7 gives 7 × 2 = 14 gold. The stored 2,000 mB of lava stays above the
     * 1,000 mB cap, and the recipe, which has no fluid output, must leave it unchanged.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation")
    public static void itemOnlyRecipesCanRetainOverCapStoredOutputFluid(GameTestHelper h) {
        var workstation = WorkstationGameTests.build(h, Direction.NORTH);
        workstation.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 20, false);
        setOutputFluid(h, workstation, 2_000);
        withSettings(Map.of(MachineSettings.WORKSTATION_TANK_CAPACITY, 1_000,
                MachineSettings.WORKSTATION_MAX_PARALLEL, 7), () -> withRecipe(h, () -> {
            workstation.receiveLaser(Direction.NORTH, 2_000_000_000L, h.getLevel().getGameTime());
            workstation.tick();
            workstation.tick();
            h.assertTrue(workstation.outputs().count(0) == 14 && workstation.fluidOutput().getAmount() == 2_000,
                    "item-only batches preserve over-cap output fluid without manufacturing additional fluid");
        }));
        h.succeed();
    }

    /**
     * The body is deferred to tick 80 of the 120-tick timeout so that the AE grid, powered by the
     * creative energy cell placed to the north, is active as asserted. The test succeeds from
     * inside the scheduled task.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation", timeoutTicks = 120)
    public static void configuredBudgetsAreSharedBetweenMeAndAdjacentOutput(GameTestHelper h) {
        var workstation = WorkstationGameTests.build(h, Direction.NORTH);
        h.getLevel().setBlockAndUpdate(workstation.getBlockPos().north(),
                AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        h.runAtTickTime(80, () -> {
            withSettings(Map.of(MachineSettings.WORKSTATION_ITEM_EXPORT_LIMIT, 30,
                    MachineSettings.WORKSTATION_FLUID_EXPORT_LIMIT, 300), () -> {
                workstation.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 200, false);
                setOutputFluid(h, workstation, 2_000);
                h.assertTrue(workstation.getMainNode().isActive(),
                        "native AE grid is ready before overriding settings");
                var ae = new BudgetStorage();
                // Mounts the budget storage as a global storage provider on the workstation's grid
                // at priority 0.
                workstation.getMainNode().getGrid().getStorageService().addGlobalStorageProvider(
                        mounts -> mounts.mount(ae, 0));
                var items = new BulkItems(1_000);
                var fluid = new FluidTank(10_000);
                // Targets go below the workstation. With an item budget of 30, ME takes its cap of
                // 10 and the adjacent handler the remaining 20, leaving 200 − 30 = 170; that split
                // holds only if ME is offered items before the adjacent target. Fluids split the
                // same way: 100 to ME and 200 to the tank, leaving 2,000 − 300 = 1,700.
                withTargets(h, workstation.getBlockPos().below(), items, fluid, () -> {
                    workstation.setNetworkExport(true);
                    workstation.setEject(true);
                    workstation.tick();
                });
                h.assertTrue(ae.items == 10 && items.count == 20 && workstation.outputs().count(0) == 170,
                        "ME and adjacent item transfers share exactly one configured budget");
                h.assertTrue(ae.fluids == 100 && fluid.getFluidAmount() == 200
                                && workstation.fluidOutput().getAmount() == 1_700,
                        "fluid transfers share their separate configured budget");
                workstation.setNetworkExport(false);
                workstation.setEject(false);
            });
            h.succeed();
        });
    }

    /**
     * With both export limits at 0, one ejecting tick must move nothing, even though the north
     * handler and tank have room.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation")
    public static void zeroBudgetsLeaveBothOutputKindsUntouched(GameTestHelper h) {
        var workstation = WorkstationGameTests.build(h, Direction.NORTH);
        workstation.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 200, false);
        setOutputFluid(h, workstation, 2_000);
        withSettings(Map.of(MachineSettings.WORKSTATION_ITEM_EXPORT_LIMIT, 0,
                MachineSettings.WORKSTATION_FLUID_EXPORT_LIMIT, 0), () -> {
            var items = new BulkItems(1_000);
            var fluids = new FluidTank(10_000);
            withTargets(h, workstation.getBlockPos().north(), items, fluids, () -> {
                workstation.setEject(true);
                workstation.tick();
            });
            h.assertTrue(items.count == 0 && fluids.isEmpty()
                    && workstation.outputs().count(0) == 200
                    && workstation.fluidOutput().getAmount() == 2_000,
                    "zero export settings disable each automatic transfer budget");
            workstation.setEject(false);
        });
        h.succeed();
    }

    /**
     * Parallel 2^20 × 4,096 gold gives 2^32 = 4,294,967,296 products. Each slot holds at most
     * 2,147,483,647, so two full slots take 4,294,967,294 and the third gets the remaining 2. The
     * recipe is first evaluated directly against the inventories, then committed through ticks,
     * reloaded, and read through a menu.
     */
    @GameTest(template = "laser_empty", batch = "configuration_workstation")
    public static void largeBatchSpansMultipleIntegerBoundedSlotsAndCommitsExactLongTotal(GameTestHelper h) {
        withSettings(Map.of(MachineSettings.WORKSTATION_MAX_PARALLEL, 1 << 20,
                MachineSettings.WORKSTATION_SLOT_CAPACITY, Integer.MAX_VALUE), () -> {
            var workstation = WorkstationGameTests.build(h, Direction.NORTH);
            workstation.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1 << 20, false);
            var recipe = new OverloadProcessingRecipe(10_000, List.of(new OverloadProcessingIngredient(
                    Ingredient.of(Items.IRON_INGOT), 1)), FluidStack.EMPTY,
                    List.of(new ItemStack(Items.GOLD_INGOT, 4_096)), FluidStack.EMPTY, Long.MAX_VALUE,
                    Integer.MAX_VALUE, LightningKey.Tier.EXTREME_HIGH_VOLTAGE);
            // The entry uses the same id that withRecipe registers.
            var entry = new WorkstationRecipes.Entry(ModContent.id("workstation_test/configured"), recipe);
            // evaluate returns an Optional; orElseThrow fails the test if the recipe does not
            // apply. The result carries projected per-slot output counts.
            var evaluated = WorkstationRecipes.evaluate(entry, workstation.inputs(), workstation.outputs(),
                    FluidStack.EMPTY, FluidStack.EMPTY).orElseThrow();
            h.assertTrue(evaluated.parallel() == 1 << 20,
                    "parallel evaluation uses aggregate capacity across all nine slots");
            long projected = 0;
            for (int slot = 0; slot < 9; slot++) projected += evaluated.outputs().count(slot);
            h.assertTrue(projected == 1L << 32,
                    "projected whole-batch total is a long greater than an individual slot limit");
            withRecipe(h, recipe, () -> {
                workstation.receiveLaser(Direction.NORTH, 2_000_000_000L, h.getLevel().getGameTime());
                workstation.tick();
                workstation.tick();
                long actual = 0;
                for (int slot = 0; slot < 9; slot++) actual += workstation.outputs().count(slot);
                h.assertTrue(workstation.inputs().empty() && workstation.lastParallel() == 1 << 20
                        && actual == 1L << 32,
                        "commit consumes each input once and preserves all 2^32 products across integer-bounded slots");
                h.assertTrue(workstation.outputs().count(0) == Integer.MAX_VALUE
                                && workstation.outputs().count(1) == Integer.MAX_VALUE
                                && workstation.outputs().count(2) == 2,
                        "output allocation saturates each slot without overflow or whole-batch truncation");
                // The reload checks that both the stored total and lastParallel persist.
                var saved = workstation.saveMachine(h.getLevel().registryAccess());
                workstation.loadMachine(saved, h.getLevel().registryAccess());
                workstation.checkStructure();
                long restored = 0;
                for (int slot = 0; slot < 9; slot++) restored += workstation.outputs().count(slot);
                h.assertTrue(restored == 1L << 32 && workstation.lastParallel() == 1 << 20,
                        "committed multi-slot total and historical parallel survive machine persistence");
                var player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(),
                        "large-batch-workstation"));
                player.setPos(workstation.getBlockPos().getCenter());
                var menu = new HighEnergyWorkstationMenu(12, player.getInventory(), workstation);
                player.containerMenu = menu;
                // The try/finally puts the player's container back even if the menu assertion
                // throws.
                try {
                    menu.broadcastChanges();
                    long displayed = 0;
                    // Menu slots 9–17 correspond to output slots 0–8, so 9, 10 and 11 must show
                    // the two full slots and the remainder of 2.
                    for (int slot = 9; slot < 18; slot++) displayed += menu.quantity(slot);
                    h.assertTrue(displayed == 1L << 32 && menu.quantity(9) == Integer.MAX_VALUE
                                    && menu.quantity(10) == Integer.MAX_VALUE && menu.quantity(11) == 2,
                            "menu sync preserves each integer-bounded slot and the aggregate long total");
                } finally {
                    player.containerMenu = player.inventoryMenu;
                }
            });
        });
        h.succeed();
    }

    /** Restores every touched value even when the assertion under test fails. */
    private static void withSettings(Map<ModConfigSpec.ConfigValue<?>, Object> overrides, Runnable action) {
        // Records each key's prior value in override iteration order. Map.of rejects duplicate
        // keys, so each key is recorded once.
        var previous = new LinkedHashMap<ModConfigSpec.ConfigValue<?>, Object>();
        overrides.forEach((key, value) -> {
            previous.put(key, key.get());
            set(key, value);
        });
        try {
            action.run();
        } finally {
            // Restores through the same set helper, so caches are cleared again.
            previous.forEach(WorkstationConfigurationGameTests::set);
        }
    }

    /**
     * The unchecked cast lets one helper store values of differing types taken from an
     * Object-valued map.
     */
    @SuppressWarnings("unchecked")
    private static void set(ModConfigSpec.ConfigValue<?> key, Object value) {
        ((ModConfigSpec.ConfigValue<Object>) key).set(value);
        // Drops the cached value so the next get() reads the one just set.
        key.clearCache();
    }

    /**
     * Default recipe: one iron ingot yields two gold ingots, which is where the 14 gold for seven
     * operations comes from.
     */
    private static void withRecipe(GameTestHelper h, Runnable action) {
        var recipe = new OverloadProcessingRecipe(10_000, List.of(new OverloadProcessingIngredient(
                Ingredient.of(Items.IRON_INGOT), 1)), FluidStack.EMPTY, List.of(new ItemStack(Items.GOLD_INGOT, 2)),
                FluidStack.EMPTY, Long.MAX_VALUE, Integer.MAX_VALUE, LightningKey.Tier.EXTREME_HIGH_VOLTAGE);
        withRecipe(h, recipe, action);
    }

    /** Adds the recipe to the server recipe set for the action, then restores the original set and invalidates the workstation recipe cache. */
    private static void withRecipe(GameTestHelper h, OverloadProcessingRecipe recipe, Runnable action) {
        RecipeManager manager = h.getLevel().getRecipeManager();
        // The server's list is copied before replacement so the finally block can reinstall it
        // unchanged.
        var original = List.copyOf(manager.getRecipes());
        var recipes = new ArrayList<RecipeHolder<?>>(original);
        recipes.add(new RecipeHolder<>(ModContent.id("workstation_test/configured"),
                new HighEnergyWorkstationRecipe(recipe)));
        manager.replaceRecipes(recipes);
        try {
            action.run();
        } finally {
            manager.replaceRecipes(original);
            // Invalidated after the original list is back, so the workstation's recipe lookup does
            // not keep the test recipe.
            WorkstationRecipes.invalidate();
        }
    }

    /**
     * Presets output fluid by editing the saved machine tag rather than filling through a handler.
     * A FluidTank with Integer.MAX_VALUE capacity serialises lava of the requested amount under
     * "OutputFluid", and the tag is loaded back, so the amount bypasses the workstation's own fill
     * path.
     */
    private static void setOutputFluid(GameTestHelper h, HighEnergyWorkstationBlockEntity workstation, int amount) {
        var saved = workstation.saveMachine(h.getLevel().registryAccess());
        var tank = new FluidTank(Integer.MAX_VALUE);
        tank.setFluid(new FluidStack(Fluids.LAVA, amount));
        var tag = new CompoundTag();
        tank.writeToNBT(h.getLevel().registryAccess(), tag);
        saved.put("OutputFluid", tag);
        workstation.loadMachine(saved, h.getLevel().registryAccess());
        workstation.checkStructure();
    }

    /**
     * Insert-only ME storage that accepts at most 10 items in total and 100 of any other key,
     * tracked in the two counters. Example: with items = 4, a request for 30 returns min(30,
     * max(0, 10 − 4)) = 6. Simulated calls report the same figure but leave the counters
     * unchanged.
     */
    private static final class BudgetStorage implements MEStorage {
        long items;
        long fluids;

        @Override
        public Component getDescription() {
            return Component.literal("configured workstation test storage");
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            // Insert-only; reports no stored stacks.
        }

        @Override
        public long insert(AEKey key, long amount, Actionable mode, IActionSource source) {
            // Any key that is not an item, fluids included, counts against the 100 cap.
            boolean item = key instanceof AEItemKey;
            long accepted = Math.min(amount,
                    Math.max(0L, (item ? 10L : 100L) - (item ? items : fluids)));
            if (mode == Actionable.MODULATE) {
                if (item) items += accepted;
                else fluids += accepted;
            }
            return accepted;
        }
    }

    /**
     * Single-slot receiver that accepts only gold ingots and keeps a bare count up to capacity; it
     * gives nothing back on extraction. Example: with capacity 25 and count 20, inserting 10
     * accepts 5 and returns a copy with count 5.
     */
    private static final class BulkItems implements IItemHandler {
        final int capacity;
        int count;

        BulkItems(int capacity) {
            this.capacity = capacity;
        }

        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // The reported stack is one ingot, not the stored count; tests read count directly.
            return count == 0 ? ItemStack.EMPTY : new ItemStack(Items.GOLD_INGOT);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (!stack.is(Items.GOLD_INGOT)) return stack;
            // capacity − count is the room left; once it reaches 0, the whole stack comes back as
            // remainder.
            int accepted = Math.min(stack.getCount(), capacity - count);
            if (!simulate) count += accepted;
            return accepted == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - accepted);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return capacity;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.is(Items.GOLD_INGOT);
        }
    }

    /**
     * Places a Stone block at the position with a block update, then nests the item provider
     * around the fluid provider, so both capabilities resolve there during the action and are
     * removed afterwards.
     */
    private static void withTargets(GameTestHelper h, BlockPos position, IItemHandler items,
            IFluidHandler fluids, Runnable action) {
        h.getLevel().setBlockAndUpdate(position, Blocks.STONE.defaultBlockState());
        withProvider(h, position, Capabilities.ItemHandler.BLOCK, items,
                () -> withProvider(h, position, Capabilities.FluidHandler.BLOCK, fluids, action));
    }

    /** Adds and removes a scoped Stone capability provider without clearing unrelated block providers. */
    @SuppressWarnings("unchecked")
    private static <T> void withProvider(GameTestHelper h, BlockPos position,
            BlockCapability<T, Direction> capability, T target, Runnable action) {
        try {
            // Reads BlockCapability's private "providers" map, keyed by block, through reflection.
            var field = BlockCapability.class.getDeclaredField("providers");
            field.setAccessible(true);
            var providers = ((Map<Block, List<IBlockCapabilityProvider<T, Direction>>>) field.get(capability));
            // Replaces Stone's provider list with one lambda that returns the target only in this
            // test's level at this exact position, and null anywhere else. put returns the
            // previous list so it can be restored.
            var original = providers.put(Blocks.STONE, List.of((level, pos, state, entity, side) ->
                    level == h.getLevel() && pos.equals(position) ? target : null));
            try {
                action.run();
            } finally {
                // If Stone had no providers before, its key is removed rather than set back to
                // null.
                if (original == null) providers.remove(Blocks.STONE);
                else providers.put(Blocks.STONE, original);
            }
        } catch (ReflectiveOperationException failure) {
            // Reflection failures are rethrown as an unchecked exception that keeps the cause.
            throw new IllegalStateException("cannot scope workstation test capability", failure);
        }
    }
}

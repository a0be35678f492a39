/*
 * Game tests for a 7×7×7 multiblock workstation. build places a frame, glass and port shell around
 * a controller, and each test then drives the controller's block entity directly through its item
 * buffers, side modes, laser-receipt calls and tick. Tests that need a recipe run inside fixture,
 * which adds one overload-processing recipe to the level's recipe manager and puts the previous
 * list back afterwards. The last tests pack the controller while it is exporting, by removing it
 * from inside an external insert or fill callback. They then read the dropped controller item's
 * custom data to count what was kept. withFluidTarget swaps the fluid capability providers for
 * stone so a test tank can stand next to the controller.
 */
package dev.miveza.gametest;

import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingIngredient;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.moakiee.ae2lt.me.key.LightningKey;

import dev.miveza.ModContent;
import dev.miveza.laser.LaserContent;
import dev.miveza.workstation.HighEnergyWorkstationBlock;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.HighEnergyWorkstationRecipe;
import dev.miveza.workstation.WorkstationBuffer;
import dev.miveza.workstation.WorkstationContent;
import dev.miveza.workstation.WorkstationRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * With prefixing off, the template name "laser_empty" is used as written rather than being
 * prefixed with the class name.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class WorkstationGameTests {
    /**
     * Cells are indexed x (−3..3 across the facing's clockwise side), z (0..6 away from the front,
     * opposite to facing) and y (0..6 upward), all from origin. Floor, ceiling, back wall and the
     * four vertical corner columns are frame. Other wall cells are glass, and the 5×5×5 interior
     * is air. For example, x=0,y=2,z=3 is a side-wall cell and becomes glass, while x=0,y=3,z=0 is
     * a corner column and becomes frame. The port sits at the back-wall centre and the controller
     * at front-bottom-centre, which is origin itself, so the block entity is read back from
     * origin.
     */
    public static HighEnergyWorkstationBlockEntity build(GameTestHelper h, Direction facing) {
        BlockPos origin = h.absolutePos(new BlockPos(10, 2, 10));
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                for (int z = 0; z < 7; z++) {
                    BlockPos pos = origin
                            .relative(facing.getClockWise(), x - 3)
                            .relative(facing.getOpposite(), z)
                            .above(y);
                    // Counts how many horizontal boundaries the cell lies on: 2 for a corner
                    // column, 1 for a wall face, 0 for a cell in the vertical middle.
                    int edge = (x == 0 || x == 6 ? 1 : 0) + (z == 0 || z == 6 ? 1 : 0);
                    Block block = y == 0 || y == 6 || z == 6 || edge == 2
                            ? LaserContent.FRAME.get()
                            : (edge == 1 ? LaserContent.GLASS.get() : Blocks.AIR);
                    // The port replaces the frame cell at the centre of the back wall (z == 6).
                    if (x == 3 && y == 3 && z == 6) {
                        block = LaserContent.PORT.get();
                    }
                    // The controller replaces the floor cell at the front centre. With x−3 = 0 and
                    // z = 0 this is exactly origin.
                    if (x == 3 && y == 0 && z == 0) {
                        block = WorkstationContent.CONTROLLER.get();
                    }
                    var state = block.defaultBlockState();
                    // FACING is set only on the controller; BlockState.setValue throws when a
                    // block's state has no such property.
                    if (block == WorkstationContent.CONTROLLER.get()) {
                        state = state.setValue(HighEnergyWorkstationBlock.FACING, facing);
                    }
                    h.getLevel().setBlockAndUpdate(pos, state);
                }
            }
        }
        // The cast assumes the controller block creates a HighEnergyWorkstationBlockEntity at
        // origin; any other block entity type here would throw ClassCastException.
        HighEnergyWorkstationBlockEntity host = (HighEnergyWorkstationBlockEntity) h.getLevel().getBlockEntity(origin);
        // Validation runs here so the returned host already reflects the placed blocks. Tests that
        // change blocks or reload state call it again themselves.
        host.checkStructure();
        return host;
    }

    @GameTest(template = "laser_empty")
    public static void exactSevenCubeAndInteriorMustStayClear(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.NORTH);
        // 343 = 7³, so the template must list every cell, air interior included.
        h.assertTrue(host.formed() && host.template().size() == 343, "hand-built exact 7 cube forms and reserves all cells");
        // Filling the reported interior centre with stone must be enough to unform the structure
        // on the next check.
        h.getLevel().setBlockAndUpdate(host.center(), Blocks.STONE.defaultBlockState());
        host.checkStructure();
        h.assertTrue(!host.formed(), "solid interior invalidates workstation");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void millionCountsPersistAsIndependentQuantity(GameTestHelper h) {
        // A standalone buffer, outside any structure, tests only counting and serialization.
        WorkstationBuffer buffer = new WorkstationBuffer();
        // 1,000,001 is one above the per-slot cap, so the stored count is clamped to 1,000,000.
        // The prototype keeps a count of one and is never the real quantity.
        buffer.insert(0, new ItemStack(Items.IRON_INGOT), 1_000_001, false);
        h.assertTrue(buffer.count(0) == 1_000_000 && buffer.prototype(0).getCount() == 1,
                "million limit uses count-one prototype");
        WorkstationBuffer restored = new WorkstationBuffer();
        // Saves and reloads through the level's registry access, which the item codec needs.
        restored.load(buffer.save(h.getLevel().registryAccess()), h.getLevel().registryAccess());
        h.assertTrue(restored.count(0) == 1_000_000, "quantity survives legal codec round trip");
        // Asking for 1,000,000 yields one legal iron stack of 64, leaving 1,000,000 − 64 = 999,936
        // in the slot.
        h.assertTrue(restored.extract(0, 1_000_000, false).getCount() == 64 && restored.count(0) == 999_936,
                "manual/capability extraction always returns legal stacks");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void automationCannotExtractInputOrInsertOutput(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.EAST);
        // Side mode 3 on the top face is the setting under which one handler both inserts inputs
        // and extracts outputs.
        host.setSideMode(Direction.UP, 3);
        IItemHandler handler = host.automation(Direction.UP);
        // Handler slot 0 is input buffer slot 0. The extract on the same slot must return empty
        // while the 64 ingots stay stored.
        handler.insertItem(0, new ItemStack(Items.IRON_INGOT, 64), false);
        h.assertTrue(handler.extractItem(0, 64, false).isEmpty() && host.inputs().count(0) == 64,
                "input remains input-only");
        // insertItem returns the remainder, so a returned count of 1 means the single gold ingot
        // was refused entirely.
        h.assertTrue(handler.insertItem(9, new ItemStack(Items.GOLD_INGOT), false).getCount() == 1,
                "output rejects automated inserts");
        // Handler slot 9 maps to output buffer slot 0, as the next assertion shows by reading
        // outputs().count(0).
        host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 100, false);
        // Requesting 100 returns 64, the gold ingot's maximum stack size, leaving 100 − 64 = 36 in
        // the buffer.
        h.assertTrue(handler.extractItem(9, 100, false).getCount() == 64 && host.outputs().count(0) == 36,
                "automation only extracts output legal stacks");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void thresholdIsStrictAndReceiptNeverAddsBeamPowers(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.SOUTH);
        // All receipts use the same game time, so they count as the same tick. A second
        // 600,000,000 beam replaces the first rather than summing to 1,200,000,000.
        host.receiveLaser(Direction.SOUTH, 600_000_000, h.getLevel().getGameTime());
        host.receiveLaser(Direction.SOUTH, 600_000_000, h.getLevel().getGameTime());
        h.assertTrue(host.currentPower() == 600_000_000, "two weak beams never add to qualifying strength");
        host.receiveLaser(Direction.SOUTH, 1_000_000_000, h.getLevel().getGameTime());
        h.assertTrue(host.currentPower() == 1_000_000_000, "threshold power displayed exactly");
        // The host was built facing SOUTH, so a NORTH beam is ignored even though it is stronger.
        host.receiveLaser(Direction.NORTH, 2_000_000_000, h.getLevel().getGameTime());
        h.assertTrue(host.currentPower() == 1_000_000_000, "beam from wrong direction cannot activate receiver");
        h.succeed();
    }

    /**
     * Builds a recipe of one iron ingot to two gold ingots, with water in and lava out (1000 each)
     * only when fluids is true. The maximal long and int values and the highest lightning tier are
     * passed, and the batch test still expects a full batch to complete.
     */
    private static OverloadProcessingRecipe recipe(boolean fluids) {
        return new OverloadProcessingRecipe(
                10_000,
                List.of(new OverloadProcessingIngredient(Ingredient.of(Items.IRON_INGOT), 1)),
                fluids ? new FluidStack(Fluids.WATER, 1000) : FluidStack.EMPTY,
                List.of(new ItemStack(Items.GOLD_INGOT, 2)),
                fluids ? new FluidStack(Fluids.LAVA, 1000) : FluidStack.EMPTY,
                Long.MAX_VALUE,
                Integer.MAX_VALUE,
                LightningKey.Tier.EXTREME_HIGH_VOLTAGE);
    }

    /**
     * Runs test with the recipe registered under a fixed id, then restores the manager in a
     * finally block, so a failed assertion cannot leave the recipe in the level.
     */
    private static void fixture(GameTestHelper h, boolean fluids, Consumer<ResourceLocation> test) {
        var manager = h.getLevel().getRecipeManager();
        // The snapshot is copied before replaceRecipes, so later replacements cannot change the
        // list that gets restored.
        List<RecipeHolder<?>> original = List.copyOf(manager.getRecipes());
        ResourceLocation id = ModContent.id("workstation_test/materials_only");
        ArrayList<RecipeHolder<?>> recipes = new ArrayList<>(original);
        recipes.add(new RecipeHolder<>(id, recipe(fluids)));
        manager.replaceRecipes(recipes);
        try {
            test.accept(id);
        } finally {
            manager.replaceRecipes(original);
            // The catalog invalidation runs after the original list is back, on both success and
            // failure.
            WorkstationRecipes.invalidate();
        }
    }

    @GameTest(template = "laser_empty")
    public static void twoValidTicksRun1024AndIgnoreAllOriginalFees(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.NORTH);
        host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1_000_000, false);
        fixture(h, false, id -> {
            // 1,000,000,000 equals the threshold; the two ticks that follow must leave inputs and
            // outputs untouched.
            host.receiveLaser(Direction.NORTH, 1_000_000_000, h.getLevel().getGameTime());
            host.tick();
            host.tick();
            h.assertTrue(host.inputs().count(0) == 1_000_000 && host.outputs().empty(),
                    "equal threshold never progresses");
            // One above the threshold qualifies. The first tick only sets progress to 1, and the
            // second commits the batch.
            host.receiveLaser(Direction.NORTH, 1_000_000_001, h.getLevel().getGameTime());
            host.tick();
            h.assertTrue(host.inputs().count(0) == 1_000_000 && host.progress() == 1,
                    "first valid tick reserves without spending inputs");
            host.tick();
            // The batch is capped at 1024 even though a million ingots are available: 1,000,000 −
            // 1024 × 1 = 998,976 iron left and 1024 × 2 = 2048 gold made.
            h.assertTrue(host.inputs().count(0) == 998_976 && host.outputs().count(0) == 2048
                            && host.lastParallel() == 1024 && host.lastRecipe().equals(id.toString()),
                    "second valid tick commits max batch with zero network FE/lightning");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void fullOutputsAndRemovedRecipeNeverLoseMaterials(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.WEST);
        // 2048 iron would allow two capped batches; only whether any batch starts is checked here.
        host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 2048, false);
        fixture(h, false, id -> {
            // Each of the nine output slots is filled to the 1,000,000 cap, so no slot can take
            // the recipe's gold.
            for (int slot = 0; slot < 9; slot++) {
                host.outputs().insert(slot, new ItemStack(Items.GOLD_INGOT), 1_000_000, false);
            }
            host.receiveLaser(Direction.WEST, 2_000_000_000, h.getLevel().getGameTime());
            host.tick();
            host.tick();
            h.assertTrue(host.inputs().count(0) == 2048, "blocked output cannot debit inputs");
            // Debiting the full million empties every output slot again, so the next tick can
            // start a job.
            for (int slot = 0; slot < 9; slot++) {
                host.outputs().debit(slot, 1_000_000);
            }
            host.tick();
            h.assertTrue(host.progress() == 1, "unblocked output can begin job");
            // The recipe is removed straight through the manager, without calling
            // WorkstationRecipes.invalidate. The fixture's finally block later restores the
            // original list anyway.
            List<RecipeHolder<?>> remaining = h.getLevel().getRecipeManager().getRecipes().stream()
                    .filter(holder -> !holder.id().equals(id)).toList();
            h.getLevel().getRecipeManager().replaceRecipes(remaining);
            // After the recipe vanishes mid-job, this tick must reset progress to 0 and touch
            // neither buffer.
            host.tick();
            h.assertTrue(host.inputs().count(0) == 2048 && host.outputs().empty() && host.progress() == 0,
                    "recipe removal between ticks cancels without static fallback");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void fluidAmountsScaleAndOnlyOutputTankCanDrain(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.EAST);
        // Mode 3 on the top face again; here it gives one fluid handler that fills the input tank
        // and drains the output tank.
        host.setSideMode(Direction.UP, 3);
        host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 2048, false);
        IFluidHandler fluids = host.fluidAutomation(Direction.UP);
        // 2,048,000 mB of water would feed two 1024 batches of 1000 mB each. The fill happens
        // before the recipe is registered.
        fluids.fill(new FluidStack(Fluids.WATER, 2_048_000), IFluidHandler.FluidAction.EXECUTE);
        // The drain must come back empty and leave the full water amount in the input tank.
        h.assertTrue(fluids.drain(1000, IFluidHandler.FluidAction.EXECUTE).isEmpty()
                        && host.fluidInput().getAmount() == 2_048_000,
                "input tank cannot be drained by automation");
        fixture(h, true, id -> {
            host.receiveLaser(Direction.EAST, 2_000_000_000, h.getLevel().getGameTime());
            host.tick();
            host.tick();
            // One batch of 1024 uses 1024 × 1000 = 1,024,000 mB water, leaving 2,048,000 −
            // 1,024,000. It yields 1,024,000 mB lava and 1024 × 2 = 2048 gold.
            h.assertTrue(host.fluidInput().getAmount() == 1_024_000
                            && host.fluidOutput().getAmount() == 1_024_000
                            && host.outputs().count(0) == 2048,
                    "1024 batch scales both fluid tanks atomically");
            // Draining 1000 mB through the same handler takes lava from the output tank: 1,024,000
            // − 1000 = 1,023,000.
            h.assertTrue(fluids.drain(1000, IFluidHandler.FluidAction.EXECUTE).getFluid() == Fluids.LAVA
                            && host.fluidOutput().getAmount() == 1_023_000,
                    "automation extracts output fluid only");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void dedicatedRecipeTypeUsesCurrentRecipeObjects(GameTestHelper h) {
        // A fresh manager holds only this recipe, so nothing from the level's recipe list can be
        // selected.
        var manager = new net.minecraft.world.item.crafting.RecipeManager(h.getLevel().registryAccess());
        ResourceLocation id = ModContent.id("workstation_test/own_type");
        manager.replaceRecipes(List.of(new RecipeHolder<>(id, new HighEnergyWorkstationRecipe(recipe(false)))));
        WorkstationBuffer inputs = new WorkstationBuffer();
        inputs.insert(0, new ItemStack(Items.IRON_INGOT), 1024, false);
        // Output buffer and both fluids are empty. orElseThrow fails the test if no recipe is
        // selected, and 1024 iron at one per craft gives parallel 1024.
        var selected = WorkstationRecipes.select(manager, inputs, new WorkstationBuffer(),
                FluidStack.EMPTY, FluidStack.EMPTY).orElseThrow();
        h.assertTrue(selected.entry().id().equals(id) && selected.parallel() == 1024,
                "independent recipe type joins inherited execution catalog");
        // The same manager object is emptied with no explicit invalidate call, so find must still
        // notice the change.
        manager.replaceRecipes(List.of());
        h.assertTrue(WorkstationRecipes.find(manager, id).isEmpty(),
                "same manager map replacement invalidates catalog");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void sourceReleaseImmediatelyStopsPendingAndPreservesOtherReceipts(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.NORTH);
        host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1024, false);
        // The two sources are told apart by position and random UUID; both beams arrive from
        // NORTH.
        BlockPos strong = host.getBlockPos().north(5);
        BlockPos weak = host.getBlockPos().north(6);
        UUID strongId = UUID.randomUUID();
        UUID weakId = UUID.randomUUID();
        fixture(h, false, id -> {
            host.receiveLaserFromSource(Direction.NORTH, 2_000_000_000,
                    h.getLevel().getGameTime(), strong, strongId);
            host.receiveLaserFromSource(Direction.NORTH, 600_000_000,
                    h.getLevel().getGameTime(), weak, weakId);
            host.tick();
            h.assertTrue(host.progress() == 1, "strong source starts job");
            // Releasing the 2,000,000,000 source must drop progress and power at once, before any
            // tick. Only the 600,000,000 source stays.
            host.releaseLaserSource(strong, strongId);
            h.assertTrue(host.progress() == 0 && host.currentPower() == 600_000_000,
                    "path deactivation removes only that source and resets progress immediately");
            // The remaining 600,000,000 is below the threshold, so this tick must not consume the
            // 1024 iron.
            host.tick();
            h.assertTrue(host.inputs().count(0) == 1024 && host.outputs().empty(),
                    "remaining weak source cannot settle materials");
            host.releaseLaserSource(weak, weakId);
            h.assertTrue(host.currentPower() == 0, "all sources removed with no anonymous managed copy");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void removingControllerInsideAdjacentInsertCannotExportPackedResourcesTwice(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.NORTH);
        host.outputs().insert(0, new ItemStack(Items.IRON_INGOT), 64, false);
        host.outputs().insert(1, new ItemStack(Items.GOLD_INGOT), 64, false);
        // The machine is round-tripped through its save tag with an OutputFluid entry added. This
        // puts 1000 mB of lava in the output tank, and the structure is checked again after
        // loading.
        var saved = host.saveMachine(h.getLevel().registryAccess());
        var tank = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(1_024_000_000);
        tank.setFluid(new FluidStack(Fluids.LAVA, 1000));
        var fluidTag = new net.minecraft.nbt.CompoundTag();
        tank.writeToNBT(h.getLevel().registryAccess(), fluidTag);
        saved.put("OutputFluid", fluidTag);
        host.loadMachine(saved, h.getLevel().registryAccess());
        host.checkStructure();

        // The controller faces NORTH on the front wall, so the cell north of it is outside the
        // shell.
        BlockPos chestPos = host.getBlockPos().north();
        h.getLevel().setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
        // Replaces the placed chest's block entity. The first non-empty setItem turns the
        // controller into air while the export is still running, and the flag stops it firing
        // again.
        var chest = new net.minecraft.world.level.block.entity.ChestBlockEntity(
                chestPos, Blocks.CHEST.defaultBlockState()) {
            private boolean removed;

            @Override
            public void setItem(int slot, ItemStack stack) {
                super.setItem(slot, stack);
                if (!removed && !stack.isEmpty()) {
                    removed = true;
                    h.getLevel().setBlockAndUpdate(host.getBlockPos(), Blocks.AIR.defaultBlockState());
                }
            }
        };
        h.getLevel().setBlockEntity(chest);
        // Side mode 2 on NORTH with eject on is the setting under which the tick pushes outputs
        // into the chest.
        host.setSideMode(Direction.NORTH, 2);
        host.setEject(true);
        host.tick();

        // Totals every chest slot, since the chest may have split or placed the items in any
        // slots.
        int iron = 0;
        int gold = 0;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (stack.is(Items.IRON_INGOT)) {
                iron += stack.getCount();
            }
            if (stack.is(Items.GOLD_INGOT)) {
                gold += stack.getCount();
            }
        }
        // Only the iron from output slot 0 may land in the chest; the gold must not be exported
        // after the controller is gone.
        h.assertTrue(iron == 64 && gold == 0,
                "only first output may enter external storage before callback removes controller");
        // Collects controller items dropped within two blocks of the controller position.
        var parcels = h.getLevel().getEntitiesOfClass(
                        ItemEntity.class, new AABB(host.getBlockPos()).inflate(2.0)).stream()
                .map(ItemEntity::getItem)
                .filter(item -> item.is(WorkstationContent.CONTROLLER_ITEM.get()))
                .toList();
        h.assertTrue(parcels.size() == 1, "replacement creates one preserved inventory controller");
        // The packed state lives under "Workstation" in the item's custom data, with "Outputs" and
        // "OutputFluid" sub-tags read as the machine wrote them.
        var machine = parcels.getFirst().get(DataComponents.CUSTOM_DATA)
                .copyTag().getCompound("Workstation");
        var output = new WorkstationBuffer();
        output.load(machine.getCompound("Outputs"), h.getLevel().registryAccess());
        var restoredFluid = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(1_024_000_000);
        restoredFluid.readFromNBT(h.getLevel().registryAccess(), machine.getCompound("OutputFluid"));
        // Iron was exported, so slot 0 is empty, while the 64 gold and 1000 mB of lava exist only
        // in the packed item.
        h.assertTrue(output.count(0) == 0 && output.count(1) == 64
                        && restoredFluid.getFluidAmount() == 1000,
                "remaining output and fluid only live in packed snapshot");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void rejectedFluidFillRemovalDropsOnlyOneOriginalController(GameTestHelper h) {
        // accepted 0: the target refuses all fluid, and the controller is replaced with air
        // without drops.
        fluidRemovalConservesResources(h, 0, false);
    }

    @GameTest(template = "laser_empty")
    public static void partialFluidFillDestructionConservesAllResourcesInOneController(GameTestHelper h) {
        // accepted 375: the target keeps 375 mB, and the controller is destroyed with drops. The
        // packed item should then hold 1000 − 375 = 625 mB.
        fluidRemovalConservesResources(h, 375, true);
    }

    /**
     * Shared body of the two fluid-removal tests. Gold sits only in output slot 1, and 1000 mB of
     * lava is injected into the output tank through the save tag. A test tank is exposed on stone
     * north of the controller, and one ejecting tick runs. Whatever the target accepts plus what
     * the packed controller keeps must equal the original 1000 mB.
     */
    private static void fluidRemovalConservesResources(
            GameTestHelper h, int accepted, boolean destroyWithLoot) {
        HighEnergyWorkstationBlockEntity host = build(h, Direction.NORTH);
        host.outputs().insert(1, new ItemStack(Items.GOLD_INGOT), 64, false);
        var saved = host.saveMachine(h.getLevel().registryAccess());
        var outputFluid = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(1_024_000_000);
        outputFluid.setFluid(new FluidStack(Fluids.LAVA, 1000));
        var fluidTag = new net.minecraft.nbt.CompoundTag();
        outputFluid.writeToNBT(h.getLevel().registryAccess(), fluidTag);
        saved.put("OutputFluid", fluidTag);
        host.loadMachine(saved, h.getLevel().registryAccess());
        host.checkStructure();

        BlockPos tankPos = host.getBlockPos().north();
        // Stone gets no fluid capability of its own; withFluidTarget below makes it return target
        // at this position only.
        h.getLevel().setBlockAndUpdate(tankPos, Blocks.STONE.defaultBlockState());
        var target = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(10_000) {
            private boolean removed;

            @Override
            public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
                // A simulated fill reports up to accepted without storing anything.
                if (action.simulate()) {
                    return Math.min(accepted, resource.getAmount());
                }
                // An executed fill stores at most accepted. With accepted 0 it stores nothing and
                // skips super.fill. The first executed fill then removes the controller, either as
                // loot or as plain air.
                int inserted = accepted == 0 ? 0 : super.fill(
                        resource.copyWithAmount(Math.min(accepted, resource.getAmount())), action);
                if (!removed) {
                    removed = true;
                    if (destroyWithLoot) {
                        h.getLevel().destroyBlock(host.getBlockPos(), true);
                    } else {
                        h.getLevel().setBlockAndUpdate(host.getBlockPos(), Blocks.AIR.defaultBlockState());
                    }
                }
                return inserted;
            }
        };
        withFluidTarget(h, tankPos, target, () -> {
            host.setSideMode(Direction.NORTH, 2);
            host.setEject(true);
            host.tick();
        });
        // The target must hold exactly what it reported as accepted: 0 or 375 mB.
        h.assertTrue(target.getFluidAmount() == accepted,
                "external tank receives exactly its declared accepted fluid");
        var parcels = h.getLevel().getEntitiesOfClass(
                        ItemEntity.class, new AABB(host.getBlockPos()).inflate(2.0)).stream()
                .map(ItemEntity::getItem)
                .filter(item -> item.is(WorkstationContent.CONTROLLER_ITEM.get()))
                .toList();
        // Both removal paths must yield exactly one controller item with a stack count of 1.
        h.assertTrue(parcels.size() == 1 && parcels.getFirst().getCount() == 1,
                "fluid callback removal must preserve exactly one original controller item");
        var machine = parcels.getFirst().get(DataComponents.CUSTOM_DATA)
                .copyTag().getCompound("Workstation");
        var output = new WorkstationBuffer();
        output.load(machine.getCompound("Outputs"), h.getLevel().registryAccess());
        var restoredFluid = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(1_024_000_000);
        restoredFluid.readFromNBT(h.getLevel().registryAccess(), machine.getCompound("OutputFluid"));
        // Example: with accepted 375, the snapshot must hold 625 mB, so 625 + 375 = 1000.
        h.assertTrue(output.count(1) == 64
                        && restoredFluid.getFluidAmount() + target.getFluidAmount() == 1000,
                "one packed controller retains remaining gold and all rejected fluid");
        h.succeed();
    }

    // Temporarily swaps in a stone fluid capability provider that exposes the target only at the given position.
    private static void withFluidTarget(
            GameTestHelper h, BlockPos position, IFluidHandler target, Runnable action) {
        try {
            // BLOCK is the fluid-handler block capability whose provider registry is modified
            // below.
            var capability = Capabilities.FluidHandler.BLOCK;
            // Reads the capability's non-public provider map, keyed by block, with a list of
            // providers per block.
            var field = net.neoforged.neoforge.capabilities.BlockCapability.class.getDeclaredField("providers");
            // Lets the reflective read succeed regardless of the field's access modifier.
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            var providers = (java.util.Map<Block, List<net.neoforged.neoforge.capabilities.IBlockCapabilityProvider<IFluidHandler, Direction>>>)
                    field.get(capability);
            // Map.put returns the previous value, null if stone had no providers. While the action
            // runs, the single lambda hides any other stone providers and answers only for this
            // level and position.
            var original = providers.put(Blocks.STONE, List.of((level, pos, state, entity, side) ->
                    level == h.getLevel() && pos.equals(position) ? target : null));
            try {
                action.run();
            } finally {
                // Restores the exact previous state: the key is removed if it was absent,
                // otherwise the old list is put back.
                if (original == null) {
                    providers.remove(Blocks.STONE);
                } else {
                    providers.put(Blocks.STONE, original);
                }
            }
        } catch (ReflectiveOperationException exception) {
            // Lookup or access failures are rethrown unchecked, so the test fails with the
            // reflection error as its cause.
            throw new IllegalStateException("cannot install test fluid capability", exception);
        }
    }
}

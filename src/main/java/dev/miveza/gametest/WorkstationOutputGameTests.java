/*
 * Game tests for the high-energy workstation's output side. Each test builds a workstation through
 * WorkstationGameTests.build, seeds its input, output or fluid buffers, sets the eject and
 * network-export switches, calls tick directly, and then checks exact quantities in both the host
 * and the receiver. Adjacent receivers are either real vanilla chests placed north of the host or
 * in-memory handlers (BulkItems, FluidTank) injected by temporarily replacing the stone block's
 * capability providers. AE receivers are BulkAeStorage instances mounted into the host's grid
 * after a creative energy cell is placed next to it. Callbacks in a chest subclass and in
 * BulkAeStorage re-enter the host or remove its block mid-export, and packedOutputs reads the
 * dropped controller item to confirm what was kept.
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

import dev.miveza.ModContent;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.HighEnergyWorkstationRecipe;
import dev.miveza.workstation.WorkstationBuffer;
import dev.miveza.workstation.WorkstationContent;
import dev.miveza.workstation.WorkstationRecipes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.IBlockCapabilityProvider;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * With template prefixing turned off, every test's "laser_empty" template is looked up by that
 * bare name in the overload_sim namespace rather than under a class-name prefix.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class WorkstationOutputGameTests {

    @GameTest(template = "laser_empty")
    public static void allControllerFacesAcceptInputsAndExposeOnlyResults(GameTestHelper h) {
        // Loops over all six directions on one host, so each face's transactions add to the same
        // buffers; the totals are checked once after the loop.
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        for (Direction side : Direction.values()) {
            var handler = host.automation(side);
            // Slot 0 is treated as an input slot: inserting one iron ingot must leave nothing
            // over, and extracting from it straight afterwards must return empty.
            h.assertTrue(handler.insertItem(0, new ItemStack(Items.IRON_INGOT), false).isEmpty(), "each controller face accepts a material without face setup");
            h.assertTrue(handler.extractItem(0, 64, false).isEmpty(), "no controller face extracts input material");
            // A non-empty remainder means slot 9 refused the gold, so the output range cannot be
            // filled from outside.
            h.assertTrue(!handler.insertItem(9, new ItemStack(Items.GOLD_INGOT), false).isEmpty(), "no face accepts items into output");
            // The gold goes directly into output buffer slot 0, and the next line expects it to
            // show up as automation slot 9. Each pass inserts one and extracts one, so the output
            // buffer is empty again before the next face.
            host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 1L, false);
            h.assertTrue(handler.extractItem(9, 1, false).is(Items.GOLD_INGOT), "each face exposes output only");

            var fluids = host.fluidAutomation(side);
            // Fill must report the full 100 mB accepted, and the drain right after it must return
            // nothing, so the water stays in the input tank.
            h.assertTrue(fluids.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE) == 100, "each face accepts input fluid");
            h.assertTrue(fluids.drain(100, IFluidHandler.FluidAction.EXECUTE).isEmpty(), "input fluid cannot be automatically drained");
        }
        // Six faces each added one iron ingot and 100 mB of water, so the exact totals are 6 items
        // and 600 mB.
        h.assertTrue(host.inputs().count(0) == 6L && host.fluidInput().getAmount() == 600, "all six input transactions conserve exact materials");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void adjacentOutputToggleNeedsNoFaceSetupAndNeverExportsMaterials(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        BlockPos neighbor = host.getBlockPos().north();
        h.getLevel().setBlockAndUpdate(neighbor, Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) h.getLevel().getBlockEntity(neighbor);

        // The 20 diamonds in the input buffer let the test check that enabling output never moves
        // materials, only products.
        host.inputs().insert(0, new ItemStack(Items.DIAMOND), 20L, false);
        host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 100L, false);
        // With both switches at their defaults, this tick must leave the chest empty and all 100
        // gold in the output buffer.
        host.tick();
        h.assertTrue(chest.isEmpty() && host.outputs().count(0) == 100 && !host.eject() && !host.networkExport(),
                "automatic outputs default off");

        // Network export alone is enabled here; there is no AE grid in this fixture, and the chest
        // must stay empty and eject must stay false.
        host.setNetworkExport(true);
        host.tick();
        h.assertTrue(chest.isEmpty() && !host.eject(), "AE export does not implicitly enable adjacent output");

        host.setNetworkExport(false);
        host.setEject(true);
        host.tick();
        int gold = 0;
        // Gold is summed across all chest slots because a legal chest stack holds at most 64, so
        // 100 gold lands as 64 plus 36.
        for (int i = 0; i < chest.getContainerSize(); i++) if (chest.getItem(i).is(Items.GOLD_INGOT)) gold += chest.getItem(i).getCount();
        h.assertTrue(gold == 100 && host.outputs().empty() && host.inputs().count(0) == 20 && !host.networkExport(),
                "one tick sends all accepted products as legal chest stacks and preserves materials");

        host.setEject(false);
        // Twelve more gold are added after eject is switched off; one tick must leave all 12 in
        // the buffer.
        host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 12L, false);
        host.tick();
        h.assertTrue(host.outputs().count(0) == 12, "turning the switch off immediately stops automatic output");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void legacyClosedFacesCannotDisableNewOutputPolicy(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        // Round-trips the machine through its saved tag so that keys a newly placed workstation
        // would not carry can be injected before reloading.
        CompoundTag saved = host.saveMachine(h.getLevel().registryAccess());
        // Writes a six-entry SideModes array of zeros together with Eject true and NetworkExport
        // false; the assertion below expects these SideModes values not to stop adjacent output.
        saved.putIntArray("SideModes", new int[6]);
        saved.putBoolean("Eject", true);
        saved.putBoolean("NetworkExport", false);
        host.loadMachine(saved, h.getLevel().registryAccess());
        host.checkStructure();

        BlockPos neighbor = host.getBlockPos().north();
        h.getLevel().setBlockAndUpdate(neighbor, Blocks.CHEST.defaultBlockState());
        host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 7L, false);
        host.tick();

        ChestBlockEntity chest = (ChestBlockEntity) h.getLevel().getBlockEntity(neighbor);
        // All 7 gold fit in one chest stack, so the test reads only chest slot 0 and also checks
        // that the loaded switch values survived the reload.
        h.assertTrue(chest.getItem(0).is(Items.GOLD_INGOT) && chest.getItem(0).getCount() == 7
                && host.eject() && !host.networkExport(),
                "old all-closed face tags cannot strand outputs after upgrade");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void oneTickFillsVanillaChestAndRetainsExactOverflow(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        BlockPos neighbor = host.getBlockPos().north();
        h.getLevel().setBlockAndUpdate(neighbor, Blocks.CHEST.defaultBlockState());
        ChestBlockEntity chest = (ChestBlockEntity) h.getLevel().getBlockEntity(neighbor);

        // 2,000 gold is more than a 27-slot chest can take: 27 × 64 = 1,728 fit and 2,000 − 1,728
        // = 272 must stay in the buffer.
        host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 2_000L, false);
        host.setEject(true);
        host.tick();

        int gold = 0;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            // Each slot is checked against the item's own max stack size, so an oversized stack
            // written into a chest slot fails here even if the total is right.
            h.assertTrue(stack.getCount() <= stack.getMaxStackSize(), "native chest slot limits remain legal");
            if (stack.is(Items.GOLD_INGOT)) gold += stack.getCount();
        }
        h.assertTrue(gold == 1_728 && host.outputs().count(0) == 272,
                "one tick fills all 27 chest slots and returns exactly the rejected items");
        // A second tick against the now-full chest must leave the 272 unchanged, neither dropped
        // nor counted twice.
        host.tick();
        h.assertTrue(host.outputs().count(0) == 272, "a full receiver cannot lose or duplicate remaining output");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void oneTickExportsAllNineMillionItemsToNativeBulkStorage(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        // Nine output slots of 1,000,000 gold each make 9,000,000 items, which exactly matches the
        // BulkItems capacity created below.
        for (int slot = 0; slot < 9; slot++) {
            host.outputs().insert(slot, new ItemStack(Items.GOLD_INGOT), 1_000_000L, false);
        }
        host.inputs().insert(0, new ItemStack(Items.DIAMOND), 20L, false);
        BulkItems target = new BulkItems(9_000_000);

        // The receiver appears to the host only while the runnable executes, so eject is set and
        // the tick is run inside it.
        withItemTarget(h, host.getBlockPos().north(), target, () -> {
            host.setEject(true);
            host.tick();
        });

        // largestOffer of 1,000,000 means each output slot was offered as one whole stack count
        // rather than in 64-item pieces.
        h.assertTrue(target.count == 9_000_000 && target.largestOffer == 1_000_000 && host.outputs().empty(),
                "all nine million outputs move in one tick without 64-item offer limits");
        h.assertTrue(host.inputs().count(0) == 20L, "automatic bulk output preserves all input materials");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void partialAndBlockedNativeBulkReceiversConserveOutput(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 1_000_000L, false);
        // Capacity 123,456 against 1,000,000 offered leaves 1,000,000 − 123,456 = 876,544 in the
        // host after the first tick.
        BulkItems target = new BulkItems(123_456);

        withItemTarget(h, host.getBlockPos().north(), target, () -> {
            host.setEject(true);
            host.tick();
            h.assertTrue(target.count == 123_456 && host.outputs().count(0) == 876_544,
                    "receiver capacity alone determines the exact partial transfer");
            // The receiver is now full, so a repeated tick must move nothing and change neither
            // count.
            host.tick();
            h.assertTrue(target.count == 123_456 && host.outputs().count(0) == 876_544,
                    "a blocked receiver preserves both quantities");
            // Raising capacity to 1,000,000 leaves room for exactly the 876,544 remainder, which
            // the third tick must move all at once.
            target.capacity = 1_000_000;
            host.tick();
        });
        h.assertTrue(target.count == 1_000_000 && host.outputs().empty(),
                "unblocked storage receives the complete remainder in one tick");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void oneTickExportsFullFluidTankToNativeReceiver(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        // The output tank is seeded through a save-and-reload round trip (see setOutputFluid) with
        // 1,024,000,000 mB of lava.
        setOutputFluid(h, host, 1_024_000_000);
        FluidTank target = new FluidTank(1_024_000_000);

        withFluidTarget(h, host.getBlockPos().north(), target, () -> {
            host.setEject(true);
            host.tick();
        });

        h.assertTrue(target.getFluidAmount() == 1_024_000_000 && host.fluidOutput().isEmpty(),
                "native fluid output sends the full accepted tank instead of 16000mB per tick");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void partialAndBlockedNativeFluidReceiverConservesOutput(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        setOutputFluid(h, host, 1_024_000_000);
        // Capacity 314,159 mB against 1,024,000,000 mB leaves 1,024,000,000 − 314,159 =
        // 1,023,685,841 mB in the host.
        FluidTank target = new FluidTank(314_159);

        withFluidTarget(h, host.getBlockPos().north(), target, () -> {
            host.setEject(true);
            host.tick();
            h.assertTrue(target.getFluidAmount() == 314_159 && host.fluidOutput().getAmount() == 1_023_685_841,
                    "native fluid partial acceptance returns the exact unaccepted amount");
            // The second tick hits a full tank; the assertion after the block checks only that
            // target plus remainder still equals the seeded total.
            host.tick();
        });
        h.assertTrue((long) target.getFluidAmount() + host.fluidOutput().getAmount() == 1_024_000_000L,
                "blocked native fluid storage preserves the complete initial quantity");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void bulkAdjacentCallbackRemovalStopsBeforeNextReceiverSlot(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 1_000_000L, false);
        BlockPos neighbor = host.getBlockPos().north();
        h.getLevel().setBlockAndUpdate(neighbor, Blocks.CHEST.defaultBlockState());
        // Chest that removes the workstation as soon as it receives its first stack
        ChestBlockEntity chest = new ChestBlockEntity(neighbor, Blocks.CHEST.defaultBlockState()) {
            // Guards the removal so only the first stored stack triggers it; later setItem calls
            // behave like a plain chest.
            boolean removed;
            @Override
            public void setItem(int slot, ItemStack stack) {
                super.setItem(slot, stack);
                if (!removed && !stack.isEmpty()) {
                    removed = true;
                    h.getLevel().setBlockAndUpdate(host.getBlockPos(), Blocks.AIR.defaultBlockState());
                }
            }
        };
        // Swaps the subclass in at the neighbor position so the host's adjacent lookup finds this
        // chest instead of the one just placed.
        h.getLevel().setBlockEntity(chest);

        host.setEject(true);
        host.tick();

        int gold = 0;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (chest.getItem(slot).is(Items.GOLD_INGOT)) gold += chest.getItem(slot).getCount();
        }
        WorkstationBuffer packed = packedOutputs(h, host);
        // One 64-item stack reached the chest before removal, so 1,000,000 − 64 = 999,936 must be
        // found in the dropped controller item's saved Outputs.
        h.assertTrue(gold == 64 && packed.count(0) == 999_936,
                "callback removal halts after the accepted slot and packs the full reserved remainder exactly once");
        h.succeed();
    }

    /**
     * The export steps run at tick 80 inside a 120-tick timeout, because mount asserts the
     * workstation already sees an active grid.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void oneTickExportsNineMillionItemsAndFullTankThroughAeStorage(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        // Puts a creative energy cell north of the host; mount later asserts the host's main node
        // has an active grid.
        connect(h, host);
        h.runAtTickTime(80L, () -> {
            for (int slot = 0; slot < 9; slot++) {
                host.outputs().insert(slot, new ItemStack(Items.GOLD_INGOT), 1_000_000L, false);
            }
            setOutputFluid(h, host, 1_024_000_000);
            // The AE target's capacities match the seeded 9,000,000 items and 1,024,000,000 mB
            // exactly, so everything fits with nothing left over.
            BulkAeStorage target = mount(h, host, 9_000_000L, 1_024_000_000L);
            host.setNetworkExport(true);
            host.tick();

            h.assertTrue(target.items == 9_000_000L && target.fluids == 1_024_000_000L
                    && host.outputs().empty() && host.fluidOutput().isEmpty(),
                    "native AE quantities export the entire item buffer and fluid tank in one tick");
            // The largest single MODULATE offers show items arriving one output slot (1,000,000)
            // at a time and fluid as the whole tank in one call.
            h.assertTrue(target.largestItemOffer == 1_000_000L && target.largestFluidOffer == 1_024_000_000L,
                    "AE storage sees complete bounded quantities instead of stack or 16000mB throttles");
            h.succeed();
        });
    }

    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void partialAndBlockedAeStorageConservesItemsAndFluid(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        connect(h, host);
        h.runAtTickTime(80L, () -> {
            host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 1_000_000L, false);
            setOutputFluid(h, host, 1_000_000);
            // Item capacity 123,456 leaves 876,544 of 1,000,000 gold; fluid capacity 543,210
            // leaves 1,000,000 − 543,210 = 456,790 mB of lava.
            BulkAeStorage target = mount(h, host, 123_456L, 543_210L);
            host.setNetworkExport(true);
            host.tick();
            h.assertTrue(target.items == 123_456L && host.outputs().count(0) == 876_544
                    && target.fluids == 543_210L && host.fluidOutput().getAmount() == 456_790,
                    "AE partial acceptance restores exact item and fluid remainders");
            // AE capacity is exhausted, so this tick must leave all four quantities exactly as
            // they were after the first.
            host.tick();
            h.assertTrue(target.items == 123_456L && host.outputs().count(0) == 876_544
                    && target.fluids == 543_210L && host.fluidOutput().getAmount() == 456_790,
                    "blocked AE storage cannot consume retained resources");
            h.succeed();
        });
    }

    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void aePartialAcceptanceAndAdjacentStorageShareOneBulkExport(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        connect(h, host);
        h.runAtTickTime(80L, () -> {
            for (int slot = 0; slot < 9; slot++) {
                host.outputs().insert(slot, new ItemStack(Items.GOLD_INGOT), 1_000_000L, false);
            }
            setOutputFluid(h, host, 1_024_000_000);
            // AE can hold only part of each resource; the adjacent item and fluid handlers below
            // the host are sized to take everything else.
            BulkAeStorage ae = mount(h, host, 123_456L, 543_210L);
            BulkItems items = new BulkItems(9_000_000);
            FluidTank fluids = new FluidTank(1_024_000_000);
            // The item and fluid targets are nested at the same position below the host; each
            // swaps the stone providers for its own capability, and both are active during the
            // single tick.
            withItemTarget(h, host.getBlockPos().below(), items, () -> withFluidTarget(h,
                    host.getBlockPos().below(), fluids, () -> {
                host.setNetworkExport(true);
                host.setEject(true);
                host.tick();
            }));
            // AE takes 123,456 of 9,000,000 gold, so the adjacent handler must receive 9,000,000 −
            // 123,456 = 8,876,544 in that same tick.
            h.assertTrue(ae.items == 123_456L && items.count == 8_876_544 && host.outputs().empty(),
                    "adjacent storage receives all items rejected by AE in the same tick");
            // With AE holding 543,210 mB, the adjacent tank must hold 1,024,000,000 − 543,210 =
            // 1,023,456,790 mB and the host tank must end empty.
            h.assertTrue(ae.fluids == 543_210L && fluids.getFluidAmount() + ae.fluids == 1_024_000_000L
                    && host.fluidOutput().isEmpty(),
                    "both output paths share the fluid budget without losing or duplicating the AE remainder");
            h.succeed();
        });
    }

    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void aeCallbackRemovalPacksReservedRemainderOnce(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        connect(h, host);
        h.runAtTickTime(80L, () -> {
            host.outputs().insert(0, new ItemStack(Items.GOLD_INGOT), 1_000_000L, false);
            host.outputs().insert(1, new ItemStack(Items.IRON_INGOT), 1_000_000L, false);
            // Fluid capacity is 0 because only items are seeded; the 123,456 item capacity is used
            // up by gold, leaving the iron slot untouched.
            BulkAeStorage target = mount(h, host, 123_456L, 0L);
            // The callback clears itself first so it fires only once, then ticks the host from
            // inside AE's insert and removes the host block before the outer export returns.
            target.onInsert = () -> {
                target.onInsert = () -> {};
                host.tick();
                h.getLevel().setBlockAndUpdate(host.getBlockPos(), Blocks.AIR.defaultBlockState());
            };
            host.setNetworkExport(true);
            host.tick();
            WorkstationBuffer packed = packedOutputs(h, host);
            // Expected packed remainder is 1,000,000 − 123,456 = 876,544 gold plus all 1,000,000
            // iron, read from the single dropped controller.
            h.assertTrue(target.items == 123_456L && packed.count(0) == 876_544 && packed.count(1) == 1_000_000,
                    "AE callback cannot recursively export, double-pack, or lose reserved items after removal");
            h.succeed();
        });
    }

    @GameTest(template = "laser_empty", timeoutTicks = 120)
    public static void reentrantAeCallbackCannotCraftIntoReservedOutputSpace(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        connect(h, host);
        h.runAtTickTime(80L, () -> {
            for (int slot = 0; slot < 9; slot++) {
                host.outputs().insert(slot, new ItemStack(Items.GOLD_INGOT), 1_000_000L, false);
            }
            // Iron and a large laser input give the host everything the temporary recipe below
            // would need, so any crafting during the callback would show in these counters.
            host.inputs().insert(0, new ItemStack(Items.IRON_INGOT), 1_024L, false);
            host.receiveLaser(Direction.NORTH, 2_000_000_000L, h.getLevel().getGameTime());

            var manager = h.getLevel().getRecipeManager();
            // Keeps an immutable copy of the current recipes so the finally block can restore them
            // exactly.
            var original = List.copyOf(manager.getRecipes());
            ArrayList<RecipeHolder<?>> recipes = new ArrayList<>(original);
            // Temporary recipe turning one iron ingot into two gold ingots; it is registered under
            // a test id and wrapped as a workstation recipe.
            OverloadProcessingRecipe recipe = new OverloadProcessingRecipe(10_000,
                    List.of(new OverloadProcessingIngredient(Ingredient.of(Items.IRON_INGOT), 1)),
                    FluidStack.EMPTY, List.of(new ItemStack(Items.GOLD_INGOT, 2)), FluidStack.EMPTY,
                    Long.MAX_VALUE, Integer.MAX_VALUE, LightningKey.Tier.EXTREME_HIGH_VOLTAGE);
            recipes.add(new RecipeHolder(ModContent.id("workstation_test/reentrant_output"),
                    new HighEnergyWorkstationRecipe(recipe)));
            manager.replaceRecipes(recipes);
            try {
                BulkAeStorage target = mount(h, host, 123_456L, 0L);
                // The callback ticks the host twice while the outer export is still inside AE's
                // insert.
                target.onInsert = () -> {
                    target.onInsert = () -> {};
                    host.tick();
                    host.tick();
                };
                host.setNetworkExport(true);
                host.tick();
                long retained = 0L;
                for (int slot = 0; slot < 9; slot++) retained += host.outputs().count(slot);
                // Unchanged iron count, zero lastParallel and zero progress mean the nested ticks
                // neither consumed input nor advanced work.
                h.assertTrue(host.inputs().count(0) == 1_024 && host.lastParallel() == 0 && host.progress() == 0,
                        "AE callbacks cannot spend inputs or advance work while an output reservation is held");
                // Retained output must be 9,000,000 − 123,456 = 8,876,544, so the nested ticks
                // added no gold to the output buffer.
                h.assertTrue(target.items == 123_456L && retained == 8_876_544L,
                        "reserved output space is never reused by a recursive machine tick");
            } finally {
                // Runs in finally so the temporary recipe is removed and the workstation recipe
                // cache invalidated even when an assertion throws.
                manager.replaceRecipes(original);
                WorkstationRecipes.invalidate();
            }
            h.succeed();
        });
    }

    private static WorkstationBuffer packedOutputs(GameTestHelper h, HighEnergyWorkstationBlockEntity host) {
        // Looks for dropped controller items within two blocks of the host's old position; the
        // assertion requires exactly one entity holding a single controller.
        List<ItemStack> parcels = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(host.getBlockPos()).inflate(2.0))
                .stream().map(ItemEntity::getItem).filter(item -> item.is(WorkstationContent.CONTROLLER_ITEM.get())).toList();
        h.assertTrue(parcels.size() == 1 && parcels.getFirst().getCount() == 1,
                "exactly one controller preserves the remaining output");
        WorkstationBuffer buffer = new WorkstationBuffer();
        // The controller's custom data holds a Workstation compound whose Outputs tag is loaded
        // into a fresh buffer so tests can read per-slot counts.
        buffer.load(parcels.getFirst().get(DataComponents.CUSTOM_DATA).copyTag().getCompound("Workstation")
                .getCompound("Outputs"), h.getLevel().registryAccess());
        return buffer;
    }

    /**
     * Seeds the output tank through the machine's saved tag: the OutputFluid entry is overwritten
     * with a 1,024,000,000 mB tank holding the given amount of lava, then the machine is reloaded
     * and its structure re-checked.
     */
    private static void setOutputFluid(GameTestHelper h, HighEnergyWorkstationBlockEntity host, int amount) {
        CompoundTag saved = host.saveMachine(h.getLevel().registryAccess());
        FluidTank tank = new FluidTank(1_024_000_000);
        tank.setFluid(new FluidStack(Fluids.LAVA, amount));
        CompoundTag tag = new CompoundTag();
        tank.writeToNBT(h.getLevel().registryAccess(), tag);
        saved.put("OutputFluid", tag);
        host.loadMachine(saved, h.getLevel().registryAccess());
        host.checkStructure();
    }

    private static void connect(GameTestHelper h, HighEnergyWorkstationBlockEntity host) {
        h.getLevel().setBlockAndUpdate(host.getBlockPos().north(), AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
    }

    private static BulkAeStorage mount(GameTestHelper h, HighEnergyWorkstationBlockEntity host, long itemCapacity, long fluidCapacity) {
        // Fails early with a clear message if the grid is missing or inactive, since mounting
        // needs getGrid to be non-null.
        h.assertTrue(host.getMainNode().getGrid() != null && host.getMainNode().isActive(), "workstation fixture has an active native AE grid");
        BulkAeStorage target = new BulkAeStorage(itemCapacity, fluidCapacity);
        // Registers a global storage provider on the grid's storage service that mounts the target
        // at priority 0, so exports from the host reach it.
        host.getMainNode().getGrid().getStorageService().addGlobalStorageProvider(mounts -> mounts.mount(target, 0));
        return target;
    }

    /**
     * AE storage that only accepts inserts, up to separate item and fluid capacities, and records
     * the largest single offer of each kind; it reports no stacks.
     */
    private static final class BulkAeStorage implements MEStorage {
        final long itemCapacity;
        final long fluidCapacity;
        long items;
        long fluids;
        long largestItemOffer;
        long largestFluidOffer;
        /**
         * Hook run after every MODULATE insert has updated the counters, used by tests to re-enter
         * the host or remove it mid-export.
         */
        Runnable onInsert = () -> {};

        BulkAeStorage(long itemCapacity, long fluidCapacity) {
            this.itemCapacity = itemCapacity;
            this.fluidCapacity = fluidCapacity;
        }

        @Override public Component getDescription() { return Component.literal("workstation bulk-output fixture"); }
        @Override public void getAvailableStacks(KeyCounter out) {}

        @Override
        public long insert(AEKey key, long amount, Actionable action, IActionSource source) {
            boolean item = key instanceof AEItemKey;
            // Any key that is not an item key counts against the fluid capacity. Example:
            // 1,000,000 offered with 123,456 room left accepts 123,456, and once full it accepts
            // 0.
            long accepted = Math.min(amount, item ? itemCapacity - items : fluidCapacity - fluids);
            // Simulated inserts return the same accepted amount but change no counters and skip
            // the callback.
            if (action == Actionable.MODULATE) {
                if (item) {
                    largestItemOffer = Math.max(largestItemOffer, amount);
                    items += accepted;
                } else {
                    largestFluidOffer = Math.max(largestFluidOffer, amount);
                    fluids += accepted;
                }
                onInsert.run();
            }
            return accepted;
        }
    }

    // Temporarily swaps the stone capability providers so the target handler appears at the given position
    private static void withItemTarget(GameTestHelper h, BlockPos position, IItemHandler target, Runnable action) {
        // Stone is placed first so the capability lookup at this position goes through the stone
        // providers swapped in below.
        h.getLevel().setBlockAndUpdate(position, Blocks.STONE.defaultBlockState());
        try {
            BlockCapability<IItemHandler, Direction> capability = Capabilities.ItemHandler.BLOCK;
            Field field = BlockCapability.class.getDeclaredField("providers");
            field.setAccessible(true);
            Map<Block, List<IBlockCapabilityProvider<IItemHandler, Direction>>> providers =
                    (Map<Block, List<IBlockCapabilityProvider<IItemHandler, Direction>>>) field.get(capability);
            // The replacement provider answers only for this test level and this exact position
            // and returns null everywhere else.
            var original = providers.put(Blocks.STONE, List.of((level, pos, state, entity, side) ->
                    level == h.getLevel() && pos.equals(position) ? target : null));
            try {
                action.run();
            } finally {
                // Restores the previous provider list, or removes the entry if stone had none,
                // even when the action throws.
                if (original == null) providers.remove(Blocks.STONE);
                else providers.put(Blocks.STONE, original);
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("cannot install test item capability", exception);
        }
    }

    private static void withFluidTarget(GameTestHelper h, BlockPos position, IFluidHandler target, Runnable action) {
        // Same provider swap as withItemTarget but for the fluid handler capability; both can be
        // nested at one position because they edit separate capability maps.
        h.getLevel().setBlockAndUpdate(position, Blocks.STONE.defaultBlockState());
        try {
            BlockCapability<IFluidHandler, Direction> capability = Capabilities.FluidHandler.BLOCK;
            Field field = BlockCapability.class.getDeclaredField("providers");
            field.setAccessible(true);
            Map<Block, List<IBlockCapabilityProvider<IFluidHandler, Direction>>> providers =
                    (Map<Block, List<IBlockCapabilityProvider<IFluidHandler, Direction>>>) field.get(capability);
            var original = providers.put(Blocks.STONE, List.of((level, pos, state, entity, side) ->
                    level == h.getLevel() && pos.equals(position) ? target : null));
            try {
                action.run();
            } finally {
                if (original == null) providers.remove(Blocks.STONE);
                else providers.put(Blocks.STONE, original);
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("cannot install test fluid capability", exception);
        }
    }

    /**
     * One-slot gold-only handler whose slot limit equals its capacity, so a single insert can take
     * far more than 64; capacity is mutable so a test can unblock it.
     */
    private static final class BulkItems implements IItemHandler {
        int capacity;
        int count;
        int largestOffer;
        BulkItems(int capacity) { this.capacity = capacity; }
        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return count == 0 ? ItemStack.EMPTY : new ItemStack(Items.GOLD_INGOT); }
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (!stack.is(Items.GOLD_INGOT)) return stack;
            // Accepts at most the remaining room. Example: capacity 123,456 and 1,000,000 offered
            // moves 123,456 and returns a stack of 876,544.
            int moved = Math.min(stack.getCount(), capacity - count);
            if (!simulate) {
                // Only real inserts update largestOffer and count; simulated calls just report the
                // remainder.
                largestOffer = Math.max(largestOffer, stack.getCount());
                count += moved;
            }
            return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return capacity; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return stack.is(Items.GOLD_INGOT); }
    }
}

/*
 * GameTests that load the mod's laser manufacturing recipes from the server recipe manager and
 * check them against a fixed table of expected materials, FE and lightning costs. Most tests build
 * a chamber or factory inventory from that table, confirm that a full load matches, and then
 * change one slot at a time to show that a short count or a wrong item is rejected. Shared helpers
 * resolve recipe and item ids and throw when either is missing, so a missing registration fails
 * the test at once. One test places a real overload processing factory on a powered AE2 grid and
 * runs a single operation to check the exact amounts it consumes.
 */
package dev.miveza.gametest;

import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;

import com.moakiee.ae2lt.blockentity.OverloadProcessingFactoryBlockEntity;
import com.moakiee.ae2lt.machine.lightningassembly.LightningAssemblyChamberInventory;
import com.moakiee.ae2lt.machine.lightningassembly.recipe.LightningAssemblyRecipe;
import com.moakiee.ae2lt.machine.lightningassembly.recipe.LightningAssemblyRecipeInput;
import com.moakiee.ae2lt.machine.lightningassembly.recipe.LightningAssemblyRecipeMatch;
import com.moakiee.ae2lt.machine.overloadfactory.OverloadProcessingFactoryInventory;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeCandidate;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeInput;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeMatch;
import com.moakiee.ae2lt.me.key.LightningKey;

import dev.miveza.ModContent;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserManufacturingRecipeGameTests {
    /**
     * One required input: an item id string and how many of it the recipe must consume from one
     * slot.
     */
    private record Material(String id, int count) {}

    /**
     * Expected contents of one lightning assembly recipe. The id is both the recipe key and the
     * output item's key. The materials are listed in chamber slot order.
     */
    private record Assembly(
            String id,
            long fe,
            int lightning,
            LightningKey.Tier tier,
            List<Material> materials
    ) {}

    /**
     * Short aliases for the lightning tiers so the ASSEMBLIES table stays readable.
     */
    private static final LightningKey.Tier HV = LightningKey.Tier.HIGH_VOLTAGE;
    private static final LightningKey.Tier EHV = LightningKey.Tier.EXTREME_HIGH_VOLTAGE;

    private static Material material(String id, int count) {
        return new Material(id, count);
    }

    /**
     * Varargs builder that wraps the materials in an immutable List.of, so a table entry cannot be
     * changed after the class loads.
     */
    private static Assembly assembly(
            String id,
            long fe,
            int lightning,
            LightningKey.Tier tier,
            Material... materials
    ) {
        return new Assembly(id, fe, lightning, tier, List.of(materials));
    }

    /**
     * Expected recipe table. Each material's position in its list is the chamber slot it is loaded
     * into, and several tests index fixed slots (slot 1 of laser_source_crystal, slots 2 and 4 of
     * collapse_core, slot 4 of particle_constrainer). Reordering materials therefore breaks those
     * tests even if the recipe itself is unchanged. Counts above 64, such as 512 singularities,
     * are placed into a single slot as one stack.
     */
    private static final List<Assembly> ASSEMBLIES = List.of(
            assembly("laser_optical_port", 400_000L, 128, HV,
                    material("overload_sim:laser_glass", 8),
                    material("ae2lt:firmament_alloy_ingot", 8),
                    material("ae2lt:ultimate_overload_core", 1)),
            assembly("high_energy_laser_emitter", 1_000_000L, 128, EHV,
                    material("overload_sim:laser_frame", 4),
                    material("ae2lt:overload_processor", 64),
                    material("ae2lt:overload_alloy_plate", 64),
                    material("ae2lt:firmament_superconducting_wire", 32),
                    material("ae2lt:lightning_collapse_matrix", 1)),
            assembly("laser_constraint_matrix", 400_000L, 32, EHV,
                    material("overload_sim:laser_frame", 4),
                    material("ae2lt:firmament_alloy_ingot", 4),
                    material("ae2lt:firmament_superconducting_wire", 4)),
            assembly("laser_enhancement_matrix", 800_000L, 32, EHV,
                    material("overload_sim:laser_frame", 4),
                    material("ae2lt:ultimate_overload_core", 4),
                    material("ae2lt:firmament_superconducting_wire", 4)),
            assembly("laser_burst_matrix", 2_000_000L, 128, EHV,
                    material("overload_sim:laser_frame", 4),
                    material("ae2lt:lightning_collapse_matrix", 4),
                    material("ae2lt:firmament_superconducting_wire", 16)),
            assembly("laser_focus_matrix", 800_000L, 64, EHV,
                    material("overload_sim:laser_frame", 8),
                    material("overload_sim:laser_glass", 8),
                    material("ae2lt:overload_processor", 32)),
            assembly("laser_deflector_matrix", 400_000L, 32, EHV,
                    material("overload_sim:laser_frame", 8),
                    material("overload_sim:laser_glass", 32),
                    material("ae2lt:overload_crystal_block", 32)),
            assembly("laser_source_crystal", 2_000_000L, 256, EHV,
                    material("overload_sim:laser_frame", 2),
                    material("ae2lt:flawless_budding_overload_crystal", 1),
                    material("ae2lt:overload_crystal_block", 32)),
            assembly("collapse_core", 2_000_000L, 256, EHV,
                    material("overload_sim:laser_frame", 2),
                    material("minecraft:heavy_core", 1),
                    material("ae2:singularity", 512),
                    material("minecraft:netherite_block", 64)),
            assembly("particle_constrainer", 2_000_000L, 256, EHV,
                    material("overload_sim:laser_frame", 8),
                    material("minecraft:heavy_core", 1),
                    material("ae2lt:overload_processor", 64),
                    material("ae2:dense_energy_cell", 64),
                    material("ae2lt:firmament_alloy_ingot", 64)),
            assembly("high_energy_workstation", 2_000_000L, 256, EHV,
                    material("ae2lt:overload_processing_factory", 64),
                    material("ae2lt:lightning_collapse_matrix", 16),
                    material("ae2lt:overload_processor", 64)));

    /**
     * Looks the id up under ModContent.id in the level's recipe manager. orElseThrow turns an
     * unregistered recipe into an exception that fails the calling test.
     */
    private static Recipe<?> recipe(GameTestHelper helper, String id) {
        RecipeHolder<?> holder = helper.getLevel().getRecipeManager()
                .byKey(ModContent.id(id)).orElseThrow();
        return holder.value();
    }

    /**
     * Parses a full namespaced id and builds a stack of the given count. An id that is not in the
     * item registry throws instead of quietly producing an empty or air stack.
     */
    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                .orElseThrow(), count);
    }

    /**
     * Fails the test with a readable message when the recipe is registered under a different type,
     * before the unchecked cast could throw a ClassCastException.
     */
    private static LightningAssemblyRecipe assemblyRecipe(GameTestHelper helper, String id) {
        Recipe<?> vanilla = recipe(helper, id);
        helper.assertTrue(vanilla instanceof LightningAssemblyRecipe,
                id + " uses the upstream assembly serializer");
        return (LightningAssemblyRecipe) vanilla;
    }

    /**
     * Builds a chamber inventory from a null constructor argument that is never placed in the
     * level, and fills slot i with the table's i-th material at its full count. Slots beyond the
     * material list stay empty. Every call returns a fresh inventory, so tests can edit slots
     * freely.
     */
    private static LightningAssemblyChamberInventory inventory(Assembly assembly) {
        LightningAssemblyChamberInventory inventory = new LightningAssemblyChamberInventory(null);
        for (int slot = 0; slot < assembly.materials.size(); slot++) {
            Material material = assembly.materials.get(slot);
            inventory.setStackInSlot(slot, stack(material.id, material.count));
        }
        return inventory;
    }

    @GameTest(template = "empty")
    public static void everyLaserAssemblyRequiresEachFullMaterialCount(GameTestHelper helper) {
        // For each table entry, four checks run in turn: the full load matches, every slot's
        // planned consumption equals its listed count, removing one item or swapping the item
        // breaks the match, and the stored costs and the output agree with the table.
        for (Assembly assembly : ASSEMBLIES) {
            LightningAssemblyRecipe recipe = assemblyRecipe(helper, assembly.id);
            LightningAssemblyChamberInventory inventory = inventory(assembly);
            helper.assertTrue(recipe.matches(LightningAssemblyRecipeInput.fromInventory(inventory),
                    helper.getLevel()), assembly.id + " accepts its requested materials");
            // planMatch reports how much it takes from each slot. Checking this alongside matches
            // shows the recipe uses the full count and does not merely require at least one item.
            LightningAssemblyRecipeMatch match = recipe.planMatch(
                    LightningAssemblyRecipeInput.fromInventory(inventory)).orElseThrow();
            for (int slot = 0; slot < assembly.materials.size(); slot++) {
                Material material = assembly.materials.get(slot);
                helper.assertTrue(match.getConsumptionForSlot(slot) == material.count,
                        assembly.id + " consumes the full count of " + material.id);

                // Keeps a copy of the full stack so the slot can be put back after the two
                // negative checks.
                ItemStack original = inventory.getStackInSlot(slot).copy();
                ItemStack shortStack = original.copy();
                // Takes the slot one item short. For example, laser_glass 8 becomes 7. A count of
                // 1, such as ultimate_overload_core, becomes an empty stack, which tests a missing
                // ingredient.
                shortStack.shrink(1);
                inventory.setStackInSlot(slot, shortStack);
                helper.assertTrue(!recipe.matches(LightningAssemblyRecipeInput.fromInventory(inventory),
                        helper.getLevel()), assembly.id + " rejects one missing " + material.id);
                // Dirt at the same count changes only the item, so a rejection here comes from
                // item matching and not from the quantity.
                inventory.setStackInSlot(slot, stack("minecraft:dirt", material.count));
                helper.assertTrue(!recipe.matches(LightningAssemblyRecipeInput.fromInventory(inventory),
                        helper.getLevel()), assembly.id + " rejects an incorrect material");
                // Restoring the slot is required: the next slot's checks and the final assemble
                // call both expect every other slot to be complete.
                inventory.setStackInSlot(slot, original);
            }

            // Compares the recipe's stored FE total, lightning amount and tier with the table
            // entry, so a data-file change to any cost fails here.
            helper.assertTrue(recipe.totalEnergy() == assembly.fe
                            && recipe.lightningCost() == assembly.lightning
                            && recipe.lightningTier() == assembly.tier,
                    assembly.id + " retains requested FE and lightning costs");
            // The inventory has been restored at this point, so assemble sees the full load. The
            // result must be the item registered under the recipe's own id, with a count of
            // exactly 1.
            ItemStack result = recipe.assemble(
                    LightningAssemblyRecipeInput.fromInventory(inventory),
                    helper.getLevel().registryAccess());
            helper.assertTrue(result.is(BuiltInRegistries.ITEM.get(ModContent.id(assembly.id)))
                            && result.getCount() == 1,
                    assembly.id + " produces exactly one item");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void laserSourceAcceptsEveryBuddingOverloadCrystalGrade(GameTestHelper helper) {
        // Reads the entry from the shared table so this test uses the same slot layout as the
        // general test. Slot 1 holds the budding crystal.
        Assembly source = ASSEMBLIES.stream()
                .filter(assembly -> assembly.id.equals("laser_source_crystal"))
                .findFirst()
                .orElseThrow();
        LightningAssemblyRecipe recipe = assemblyRecipe(helper, source.id);
        // Replaces slot 1 with each budding crystal grade at a count of 2. Matching, a planned
        // consumption of 1 and a single output show that every grade is accepted and that the
        // surplus item is left in place.
        for (String grade : List.of("cracked", "damaged", "flawed", "flawless")) {
            LightningAssemblyChamberInventory inventory = inventory(source);
            inventory.setStackInSlot(1, stack("ae2lt:" + grade + "_budding_overload_crystal", 2));
            LightningAssemblyRecipeInput input = LightningAssemblyRecipeInput.fromInventory(inventory);
            helper.assertTrue(recipe.matches(input, helper.getLevel()), grade + " mother rock must match");
            helper.assertTrue(recipe.planMatch(input).orElseThrow().getConsumptionForSlot(1) == 1,
                    grade + " mother rock must consume one item");
            helper.assertTrue(recipe.assemble(input, helper.getLevel().registryAccess()).getCount() == 1,
                    grade + " mother rock must produce one source crystal");
        }
        // A fresh full inventory with slot 1 swapped for vanilla budding amethyst shows that the
        // accepted set of mother rocks is limited, not any budding block.
        LightningAssemblyChamberInventory inventory = inventory(source);
        inventory.setStackInSlot(1, stack("minecraft:budding_amethyst", 1));
        helper.assertTrue(!recipe.matches(LightningAssemblyRecipeInput.fromInventory(inventory),
                        helper.getLevel()),
                "vanilla budding amethyst is not an overload crystal mother rock");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void collapseCoreRequires512SingularitiesAcrossLargeNativeSlots(GameTestHelper helper) {
        // In the collapse core layout, slot 2 holds the 512 singularities. The table has four
        // materials, so slot 4 is an empty extra slot.
        Assembly core = ASSEMBLIES.stream()
                .filter(assembly -> assembly.id.equals("collapse_core"))
                .findFirst()
                .orElseThrow();
        LightningAssemblyRecipe recipe = assemblyRecipe(helper, core.id);
        LightningAssemblyChamberInventory inventory = inventory(core);

        // Splits the singularities as 300 in slot 2 and 212 in the otherwise unused slot 4, for
        // 300 + 212 = 512. The planned consumption from both slots together must reach exactly
        // 512.
        inventory.setStackInSlot(2, stack("ae2:singularity", 300));
        inventory.setStackInSlot(4, stack("ae2:singularity", 212));
        LightningAssemblyRecipeMatch match = recipe.planMatch(
                LightningAssemblyRecipeInput.fromInventory(inventory)).orElseThrow();
        helper.assertTrue(match.getConsumptionForSlot(2)
                        + match.getConsumptionForSlot(4) == 512,
                "native matching consumes all 512 split singularities");

        // Lowering slot 4 to 211 leaves 300 + 211 = 511, one short, and the recipe must then
        // refuse to match.
        inventory.setStackInSlot(4, stack("ae2:singularity", 211));
        helper.assertTrue(!recipe.matches(LightningAssemblyRecipeInput.fromInventory(inventory),
                        helper.getLevel()),
                "511 singularities cannot make a collapse core");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void particleConstrainerConsumes64AlloyIngotsAndRejectsWire(GameTestHelper helper) {
        // In the particle constrainer layout, slot 4 is the fifth material, 64 firmament alloy
        // ingots.
        Assembly constrainer = ASSEMBLIES.stream()
                .filter(assembly -> assembly.id.equals("particle_constrainer"))
                .findFirst()
                .orElseThrow();
        LightningAssemblyRecipe recipe = assemblyRecipe(helper, constrainer.id);
        LightningAssemblyChamberInventory inventory = inventory(constrainer);
        // The planned consumption from slot 4 must equal the full 64 ingots.
        LightningAssemblyRecipeMatch match = recipe.planMatch(
                LightningAssemblyRecipeInput.fromInventory(inventory)).orElseThrow();
        helper.assertTrue(match.getConsumptionForSlot(4) == 64,
                "native assembly consumes the confirmed 64 firmament alloy ingots");

        // Swaps in 64 superconducting wire at the same count, so the rejection comes only from the
        // item being different.
        inventory.setStackInSlot(4, stack("ae2lt:firmament_superconducting_wire", 64));
        helper.assertTrue(!recipe.matches(LightningAssemblyRecipeInput.fromInventory(inventory),
                        helper.getLevel()),
                "superconducting wire does not replace the user's confirmed alloy ingots");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void frameRecipeRequiresLavaAndCountedFactoryIngredients(GameTestHelper helper) {
        // The laser frame is made in the overload processing factory, so this test uses that
        // recipe type's own input, which carries both items and a fluid.
        Recipe<?> vanilla = recipe(helper, "laser_frame");
        helper.assertTrue(vanilla instanceof OverloadProcessingRecipe,
                "frame uses the native overload processing serializer");
        OverloadProcessingRecipe recipe = (OverloadProcessingRecipe) vanilla;
        // Factory inventory built with a null constructor argument and used only as matching
        // input. Factory slots 0 to 2 are filled in the listed order.
        OverloadProcessingFactoryInventory inventory = new OverloadProcessingFactoryInventory(null);
        List<Material> materials = List.of(
                material("ae2lt:overload_alloy_plate", 8),
                material("minecraft:netherite_ingot", 2),
                material("minecraft:iron_block", 2));
        for (int slot = 0; slot < materials.size(); slot++) {
            inventory.setStackInSlot(slot, stack(materials.get(slot).id, materials.get(slot).count));
        }

        // 4000 mB is the amount the recipe needs. The three invalid fluids below cover no fluid,
        // one millibucket short, and the right amount of the wrong fluid.
        FluidStack lava = new FluidStack(Fluids.LAVA, 4000);
        helper.assertTrue(recipe.matches(OverloadProcessingRecipeInput.fromInventory(inventory, lava),
                        helper.getLevel()),
                "4000mB lava and full materials match");
        for (FluidStack invalid : List.of(FluidStack.EMPTY,
                new FluidStack(Fluids.LAVA, 3999),
                new FluidStack(Fluids.WATER, 4000))) {
            helper.assertTrue(!recipe.matches(OverloadProcessingRecipeInput.fromInventory(inventory,
                            invalid), helper.getLevel()),
                    "missing, insufficient or incorrect fluid prevents manufacturing");
        }

        // The second argument of planMatch is 1. The plan's consumption for each slot must equal
        // the listed count: 8, 2 and 2.
        OverloadProcessingRecipeMatch match = recipe.planMatch(
                OverloadProcessingRecipeInput.fromInventory(inventory, lava), 1)
                .orElseThrow();
        for (int slot = 0; slot < materials.size(); slot++) {
            helper.assertTrue(match.getConsumptionForSlot(slot) == materials.get(slot).count,
                    "native factory plans the requested material count");
            // Each slot in turn is made one item short and then restored, showing that every
            // counted material is needed at its full amount.
            ItemStack original = inventory.getStackInSlot(slot).copy();
            ItemStack shortStack = original.copy();
            shortStack.shrink(1);
            inventory.setStackInSlot(slot, shortStack);
            helper.assertTrue(!recipe.matches(OverloadProcessingRecipeInput.fromInventory(inventory,
                            lava), helper.getLevel()),
                    "each counted factory material is necessary");
            inventory.setStackInSlot(slot, original);
        }
        // Frame costs are checked against fixed numbers here instead of the ASSEMBLIES table:
        // 100,000 FE and 32 lightning at HV.
        helper.assertTrue(recipe.totalEnergy() == 100_000L
                        && recipe.lightningCost() == 32
                        && recipe.lightningTier() == HV,
                "frame costs 100k FE and 32 HV");
        helper.succeed();
    }

    @GameTest(template = "laser_empty", timeoutTicks = 400)
    public static void actualFactoryConsumesFourBucketsAndMakesOneFrame(GameTestHelper helper) {
        // Sets up a factory with a creative energy cell on its west side and an ME drive on its
        // east side, so the factory joins a powered grid that includes storage.
        BlockPos pos = helper.absolutePos(new BlockPos(4, 2, 4));
        helper.getLevel().setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.get(
                ResourceLocation.parse("ae2lt:overload_processing_factory")).defaultBlockState());
        helper.getLevel().setBlockAndUpdate(pos.west(), AEBlocks.CREATIVE_ENERGY_CELL.block()
                .defaultBlockState());
        helper.getLevel().setBlockAndUpdate(pos.east(), AEBlocks.DRIVE.block().defaultBlockState());

        // Puts an infinite storage cell in drive slot 0 and opens its inventory, with
        // drive::saveChanges as the save callback. Inserting 32 HV lightning gives the grid
        // exactly one frame's lightning cost.
        DriveBlockEntity drive = (DriveBlockEntity) helper.getLevel().getBlockEntity(pos.east());
        ItemStack cell = stack("ae2lt:infinite_storage_cell", 1);
        drive.getInternalInventory().setItemDirect(0, cell);
        StorageCell storage = StorageCells.getCellInventory(cell, drive::saveChanges);
        helper.assertTrue(storage.insert(LightningKey.HIGH_VOLTAGE, 32,
                        appeng.api.config.Actionable.MODULATE,
                        appeng.api.networking.security.IActionSource.empty()) == 32,
                "native cell stores 32 HV");
        // Writes the inserted lightning into the cell after the insert.
        storage.persist();

        OverloadProcessingFactoryBlockEntity factory = (OverloadProcessingFactoryBlockEntity)
                helper.getLevel().getBlockEntity(pos);

        // Waits 40 ticks so the grid can form before the node is checked and inputs are loaded.
        helper.runAtTickTime(40, () -> {
            helper.assertTrue(factory.getMainNode().isActive(), "native factory joins a powered real grid");
            // An empty leftover from addItems means all four speed cards were accepted. They
            // shorten processing so the run finishes within the 400-tick timeout.
            helper.assertTrue(factory.getUpgrades()
                            .addItems(AEItems.SPEED_CARD.stack(4)).isEmpty(),
                    "four native speed cards keep the processing test bounded");
            OverloadProcessingFactoryInventory inventory = factory.getInventory();
            // Each input is one more than the recipe needs (plates 9, netherite 3, iron blocks 3).
            // After one operation, exactly 1 should remain in each slot.
            inventory.setStackInSlot(0, stack("ae2lt:overload_alloy_plate", 9));
            inventory.setStackInSlot(1, stack("minecraft:netherite_ingot", 3));
            inventory.setStackInSlot(2, stack("minecraft:iron_block", 3));
            var fluidHandler = factory.getFluidHandlerCapability(null);
            // Only 3999 mB goes in first, one short of the recipe. findProcessableRecipe must
            // return nothing at this amount.
            helper.assertTrue(fluidHandler.fill(new FluidStack(Fluids.LAVA, 3999),
                            net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE)
                            == 3999,
                    "native input tank accepts lava");
            helper.assertTrue(factory.findProcessableRecipe().isEmpty(),
                    "native machine refuses 3999mB before spending inputs");
            // Adding 101 mB brings the tank to 4100 mB. After one frame drains 4000 mB, 100 mB
            // should remain.
            fluidHandler.fill(new FluidStack(Fluids.LAVA, 101),
                    net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
            OverloadProcessingRecipeCandidate candidate = factory.findProcessableRecipe().orElseThrow();
            helper.assertTrue(candidate.recipe().id().equals(ModContent.id("laser_frame")),
                    "native service chooses the requested frame recipe");
            // Exactly one operation's FE is supplied. With 100 mB of lava, 0 FE and 0 HV left
            // afterwards, a second frame cannot start, which is why the checks below can expect
            // exactly one.
            helper.assertTrue(factory.getEnergyStorage().receiveEnergy(100_000, false) == 100_000,
                    "native FE buffer receives one operation's cost");
        });

        // succeedWhen repeats these assertions each tick until all pass or the timeout ends. Slot
        // 10 is read as the factory's output slot.
        helper.succeedWhen(() -> {
            ItemStack result = factory.getInventory().getStackInSlot(10);
            helper.assertTrue(result.is(BuiltInRegistries.ITEM.get(ModContent.id("laser_frame")))
                            && result.getCount() == 1,
                    "native server processing produces exactly one laser frame");
            // 9 - 8, 3 - 2 and 3 - 2 each leave 1, so a count of 1 in slots 0 to 2 shows exact
            // consumption.
            for (int slot = 0; slot < 3; slot++) {
                helper.assertTrue(factory.getInventory().getStackInSlot(slot).getCount() == 1,
                        "native processing consumes precisely each recipe count");
            }
            helper.assertTrue(factory.getInputFluid().getFluid() == Fluids.LAVA
                            && factory.getInputFluid().getAmount() == 100,
                    "native processing drains exactly 4000mB lava");
            // Both the FE buffer and the available HV must reach zero, matching the 100,000 FE and
            // the 32 HV supplied above.
            helper.assertTrue(factory.getEnergyStorage().getEnergyStored() == 0,
                    "native processing spends exactly 100k FE");
            helper.assertTrue(factory.getAvailableHighVoltage() == 0,
                    "native processing spends exactly 32 HV");
        });
    }

    @GameTest(template = "empty")
    public static void laserGlassUsesAFrameSurroundedByEightQuartzGlass(GameTestHelper helper) {
        Recipe<?> vanilla = recipe(helper, "laser_glass");
        helper.assertTrue(vanilla instanceof ShapedRecipe, "glass uses shaped crafting");
        ShapedRecipe recipe = (ShapedRecipe) vanilla;
        // A 3x3 grid in row-major order. Index 4 is the center and holds the frame; the other
        // eight positions hold quartz glass.
        java.util.ArrayList<ItemStack> grid = new java.util.ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            grid.add(stack(slot == 4 ? "overload_sim:laser_frame" : "ae2:quartz_glass", 1));
        }
        helper.assertTrue(recipe.matches(CraftingInput.of(3, 3, grid), helper.getLevel()),
                "frame in the center and eight quartz glasses craft");
        ItemStack result = recipe.assemble(CraftingInput.of(3, 3, grid), helper.getLevel().registryAccess());
        helper.assertTrue(result.is(BuiltInRegistries.ITEM.get(ModContent.id("laser_glass")))
                        && result.getCount() == 1,
                "crafting yields one glass");

        // Blanks each of the nine positions in turn and restores it, showing that the shaped
        // pattern has no optional cell.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack original = grid.get(slot);
            grid.set(slot, ItemStack.EMPTY);
            helper.assertTrue(!recipe.matches(CraftingInput.of(3, 3, grid), helper.getLevel()),
                    "all nine crafting positions are required");
            grid.set(slot, original);
        }
        // Position 0 was restored by the loop, so replacing only that corner with vibrant glass
        // checks the item type alone.
        grid.set(0, stack("ae2:quartz_vibrant_glass", 1));
        helper.assertTrue(!recipe.matches(CraftingInput.of(3, 3, grid), helper.getLevel()),
                "vibrant glass cannot replace the specified quartz glass");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void legacyWorkstationPartRecoveryRecipesAreRemoved(GameTestHelper helper) {
        // Each of these recipe ids must be absent from the recipe manager. A data file that
        // registers any of them again fails the test.
        for (String id : List.of(
                "high_energy_workstation_frame_to_laser_frame",
                "high_energy_workstation_glass_to_laser_glass",
                "high_energy_workstation_receiver_to_laser_optical_port")) {
            helper.assertTrue(helper.getLevel().getRecipeManager().byKey(ModContent.id(id)).isEmpty(),
                    "removed legacy recovery recipe stays absent: " + id);
        }
        helper.succeed();
    }
}

/*
 * Game tests for the transcendent crystal recipe in the high-energy workstation. They check that
 * the shipped recipe loads as a workstation-only recipe and wins selection against the full
 * catalog. They also check the two-tick cycle, where the first powered tick reserves the job and
 * the second spends inputs, along with the beam threshold, the 256-to-4 material ratio and a
 * 1024-way parallel batch. `withLoadedRecipe` temporarily swaps the level's shared recipe manager
 * down to this one recipe and restores it afterwards, so tests using it must do all their work
 * inside the action.
 */
package dev.miveza.gametest;

import com.moakiee.ae2lt.registry.ModRecipeTypes;

import dev.miveza.ModContent;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.HighEnergyWorkstationRecipe;
import dev.miveza.workstation.WorkstationContent;
import dev.miveza.workstation.WorkstationRecipes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class TranscendentCrystalGameTests {
    /**
     * The same id names both the recipe and its output item, which the tests look up through the
     * item registry.
     */
    private static final ResourceLocation RECIPE = ModContent.id("transcendent_crystal");

    private static Item overloadCrystal() {
        // `orElseThrow` fails the test outright if the item is not registered, instead of
        // returning a null item.
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("ae2lt:overload_crystal")).orElseThrow();
    }

    /**
     * The assertions throw on failure, so callers only ever get a loaded holder whose value is a
     * `HighEnergyWorkstationRecipe`.
     */
    private static RecipeHolder<?> loadedRecipe(GameTestHelper helper) {
        Optional<RecipeHolder<?>> loaded = helper.getLevel().getRecipeManager().byKey(RECIPE);
        helper.assertTrue(loaded.isPresent(), "the shipped transcendent crystal recipe must load from the datapack");
        helper.assertTrue(loaded.orElseThrow().value() instanceof HighEnergyWorkstationRecipe,
                "transcendent crystals require the dedicated workstation recipe type");
        return loaded.orElseThrow();
    }

    private static void withLoadedRecipe(GameTestHelper helper, Runnable action) {
        RecipeHolder<?> recipe = loadedRecipe(helper);
        RecipeManager manager = helper.getLevel().getRecipeManager();
        // Isolate the host while preserving the shipped production recipe shape.
        List<RecipeHolder<?>> original = List.copyOf(manager.getRecipes());
        // Only the shipped recipe stays, so any selection made inside the action cannot pick a
        // competing recipe.
        manager.replaceRecipes(List.of(recipe));
        // `WorkstationRecipes` is invalidated after each swap, both here and after restoring, so
        // its lookups follow the manager's current list.
        WorkstationRecipes.invalidate();
        try {
            action.run();
        } finally {
            // Restoring in `finally` puts back the full catalog even when an assertion throws
            // inside the action.
            manager.replaceRecipes(original);
            WorkstationRecipes.invalidate();
        }
    }

    @GameTest(template = "laser_empty")
    public static void shippedCrystalRecipeIsWorkstationOnly(GameTestHelper helper) {
        RecipeHolder<?> recipe = loadedRecipe(helper);
        RecipeManager manager = helper.getLevel().getRecipeManager();
        // Raw casts satisfy the generic signature of `getAllRecipesFor`, and each element is cast
        // back to a holder to read its id.
        helper.assertTrue(manager.getAllRecipesFor((RecipeType) WorkstationContent.RECIPE_TYPE.get()).stream()
                        .anyMatch(holder -> ((RecipeHolder<?>) holder).id().equals(RECIPE)),
                "the production recipe is available to workstations");
        helper.assertTrue(manager.getAllRecipesFor((RecipeType) ModRecipeTypes.OVERLOAD_PROCESSING_TYPE.get()).stream()
                        .noneMatch(holder -> ((RecipeHolder<?>) holder).id().equals(RECIPE)),
                "the new recipe must not enter the original processing factory");
        // Reference comparison proves the workstation runs the very object wrapped by the loaded
        // recipe, not an equal copy.
        helper.assertTrue(((WorkstationRecipes.Entry) WorkstationRecipes.find(manager, RECIPE).orElseThrow()).recipe()
                        == ((HighEnergyWorkstationRecipe) recipe.value()).delegate(),
                "workstation executes the loaded production object");
        helper.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void fullCatalogSelectsCrystalRecipeFromFourNormalStacks(GameTestHelper helper) {
        // Called only for its assertions; this test deliberately keeps the full production
        // catalog.
        loadedRecipe(helper);

        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(helper, Direction.NORTH);
        IItemHandler automation = host.automation(Direction.UP);
        // Four slots of 64 give 256 crystals in total, the amount one operation spends in
        // `twoStrongTicksConvert256ToFour`.
        for (var slot = 0; slot < 4; slot++) {
            helper.assertTrue(automation.insertItem(slot, new ItemStack(overloadCrystal(), 64), false).isEmpty(),
                    "each ordinary stack of 64 overload crystals can enter an independent input slot");
        }

        // Both fluid arguments are empty because this recipe uses no fluids.
        Optional<WorkstationRecipes.Batch> selected = WorkstationRecipes.select(helper.getLevel().getRecipeManager(), host.inputs(),
                host.outputs(), FluidStack.EMPTY, FluidStack.EMPTY);
        helper.assertTrue(selected.isPresent(), "four stacks satisfy the loaded crystal recipe in the complete production catalog");
        helper.assertTrue(selected.orElseThrow().entry().id().equals(RECIPE),
                "the complete catalog must select transcendent crystals rather than an inherited competing recipe: "
                        + selected.orElseThrow().entry().id());

        // One unit above the 1_000_000_000 beam that `twoStrongTicksConvert256ToFour` shows is not
        // enough.
        host.receiveLaser(Direction.NORTH, 1_000_000_001L, helper.getLevel().getGameTime());
        host.tick();
        for (var slot = 0; slot < 4; slot++) {
            helper.assertTrue(host.inputs().count(slot) == 64, "first tick preserves every ordinary input stack");
        }
        // The second tick consumes all 256 crystals and emits four outputs.
        host.tick();
        helper.assertTrue(host.inputs().empty()
                        && host.outputs().count(0) == 4
                        && host.outputs().prototype(0).is(BuiltInRegistries.ITEM.get(RECIPE))
                        && host.lastRecipe().equals(RECIPE.toString()),
                "the production workstation consumes four normal stacks and emits exactly four transcendent crystals");
        helper.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void fewerThan256CrystalsCannotStart(GameTestHelper helper) {
        withLoadedRecipe(helper, () -> {
            var host = WorkstationGameTests.build(helper, Direction.NORTH);
            // 255 is one short of the 256 one operation needs.
            host.inputs().insert(0, new ItemStack(overloadCrystal()), 255L, false);
            host.receiveLaser(Direction.NORTH, 1_000_000_001L, helper.getLevel().getGameTime());
            host.tick();
            // Two ticks are enough to finish a job here, so an unchanged input and zero progress
            // mean none started.
            host.tick();

            helper.assertTrue(host.inputs().count(0) == 255 && host.outputs().empty() && host.progress() == 0,
                    "255 overload crystals remain untouched and produce no transcendent crystal");
        });
        helper.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void twoStrongTicksConvert256ToFour(GameTestHelper helper) {
        withLoadedRecipe(helper, () -> {
            var host = WorkstationGameTests.build(helper, Direction.NORTH);
            host.inputs().insert(0, new ItemStack(overloadCrystal()), 256L, false);
            // A beam of exactly 1_000_000_000 sits at the threshold and must not start work.
            host.receiveLaser(Direction.NORTH, 1_000_000_000L, helper.getLevel().getGameTime());
            host.tick();
            host.tick();
            helper.assertTrue(host.inputs().count(0) == 256 && host.outputs().empty(),
                    "a beam at the exact threshold cannot produce crystals");

            host.receiveLaser(Direction.NORTH, 1_000_000_001L, helper.getLevel().getGameTime());
            host.tick();
            // After the first tick, progress is 1 and the inputs are still whole.
            helper.assertTrue(host.inputs().count(0) == 256 && host.outputs().empty() && host.progress() == 1,
                    "first strong tick reserves the job without spending materials");
            host.tick();
            helper.assertTrue(host.inputs().empty()
                            && host.outputs().count(0) == 4
                            && host.outputs().prototype(0).is(BuiltInRegistries.ITEM.get(RECIPE))
                            && host.lastParallel() == 1
                            && host.lastRecipe().equals(RECIPE.toString()),
                    "second strong tick spends exactly 256 overload crystals for four transcendent crystals");
            // Checks that the output item stacks to 64.
            helper.assertTrue(host.outputs().prototype(0).getMaxStackSize() == 64,
                    "transcendent crystals can be extracted in ordinary stacks of 64");
        });
        helper.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void maxParallelCrystalBatchUsesExactMaterialCostWithoutNetworkFees(GameTestHelper helper) {
        withLoadedRecipe(helper, () -> {
            var host = WorkstationGameTests.build(helper, Direction.NORTH);
            // 262_245 is 1024 × 256 + 101, so a 1024-operation batch should leave exactly 101
            // behind.
            host.inputs().insert(0, new ItemStack(overloadCrystal()), 262_245L, false);
            // An inactive main node means the workstation has no network connection, so the batch
            // can only run on laser power.
            helper.assertTrue(!host.getMainNode().isActive(),
                    "no network FE or lightning is available for this workstation");

            host.receiveLaser(Direction.NORTH, 1_000_000_001L, helper.getLevel().getGameTime());
            host.tick();
            helper.assertTrue(host.inputs().count(0) == 262_245 && host.outputs().empty(),
                    "the first tick never charges any of the batch materials");
            host.tick();

            // The expected numbers are 262_245 − 262_144 = 101 left over, and 1024 × 4 = 4096
            // produced.
            helper.assertTrue(host.inputs().count(0) == 101
                            && host.outputs().count(0) == 4096
                            && host.outputs().prototype(0).is(BuiltInRegistries.ITEM.get(RECIPE))
                            && host.lastParallel() == 1024,
                    "1024 operations debit 262144 overload crystals and produce 4096 crystals using only laser power");
        });
        helper.succeed();
    }
}

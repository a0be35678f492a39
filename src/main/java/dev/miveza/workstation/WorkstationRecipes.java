/*
 * Gathers workstation recipes from three places: the upstream overload processing recipes, this
 * mod's workstation recipe type, and sources registered at runtime. The merged list is cached per
 * recipe manager and sorted for matching. select evaluates every recipe against the nine input
 * slots and picks the batch with the highest parallel count. evaluate binary-searches that count,
 * using WorkstationAllocation to split item demand across slots and batch to check fluid and
 * output room. Upstream methods that may be missing are looked up reflectively once and replaced
 * by fallbacks when absent.
 */
package dev.miveza.workstation;

import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingIngredient;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import dev.miveza.core.WorkstationAllocation;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Overload processing recipes, workstation recipes and registered sources,
 * plus selection of the batch with the highest parallel count.
 */
public final class WorkstationRecipes {
    public record Entry(ResourceLocation id, OverloadProcessingRecipe recipe) {
    }

    /**
     * A planned run of one recipe. debit is the per-slot withdrawal from the allocator, outputs
     * and fluidOutput are the projected output contents after the run, and fluidDebit is the input
     * fluid consumed.
     */
    public record Batch(
            Entry entry,
            int parallel,
            int[] debit,
            WorkstationBuffer outputs,
            FluidStack fluidOutput,
            int fluidDebit) {
    }

    @FunctionalInterface
    public interface Source {
        List<Entry> recipes(RecipeManager manager);
    }

    /**
     * A TreeMap makes sources contribute in id order, so any duplicate recipe is always reported
     * against the same source.
     */
    private static final Map<ResourceLocation, Source> SOURCES = new TreeMap<>();
    /**
     * Loaded without initialization and left null if the catalog class or method is absent, in
     * which case recipes falls back to the recipe type lookup.
     */
    private static final Method CATALOG = optionalMethod(
            "com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeCatalog",
            "recipes", RecipeManager.class);
    private static final Method FLUID_AMOUNT = optionalMethod(
            OverloadProcessingRecipe.class.getName(), "inputFluidAmount");
    /**
     * The cache is valid only while both the manager and its recipe collection are the same
     * objects as when it was built.
     */
    private static RecipeManager cachedManager;
    private static Collection<RecipeHolder<?>> cachedSources;
    private static List<Entry> cached = List.of();

    private WorkstationRecipes() {
    }

    public static synchronized void registerSource(ResourceLocation id, Source source) {
        // A second registration under the same id is rejected, and a successful one forces the
        // next recipes call to rebuild.
        if (SOURCES.putIfAbsent(Objects.requireNonNull(id), Objects.requireNonNull(source)) != null) {
            throw new IllegalArgumentException("duplicate workstation source " + id);
        }
        invalidate();
    }

    public static synchronized void invalidate() {
        cachedManager = null;
        cachedSources = null;
        cached = List.of();
    }

    private static Method optionalMethod(String type, String name, Class<?>... parameters) {
        try {
            return Class.forName(type, false, WorkstationRecipes.class.getClassLoader())
                    .getMethod(name, parameters);
        } catch (ClassNotFoundException | NoSuchMethodException absent) {
            return null;
        }
    }

    public static synchronized List<Entry> recipes(RecipeManager manager) {
        // The check compares identities, not contents, so a reload that replaces the recipe
        // collection triggers a rebuild.
        if (manager == cachedManager && manager.getRecipes() == cachedSources) {
            return cached;
        }
        List<RecipeHolder<OverloadProcessingRecipe>> inherited;
        if (CATALOG == null) {
            inherited = manager.getAllRecipesFor(ModRecipeTypes.OVERLOAD_PROCESSING_TYPE.get());
        } else {
            try {
                @SuppressWarnings("unchecked")
                List<RecipeHolder<OverloadProcessingRecipe>> found =
                        (List<RecipeHolder<OverloadProcessingRecipe>>) CATALOG.invoke(null, manager);
                inherited = found;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("cannot read upstream processing catalog", failure);
            }
        }
        LinkedHashMap<ResourceLocation, Entry> entries = new LinkedHashMap<>();
        for (RecipeHolder<OverloadProcessingRecipe> holder : inherited) {
            entries.put(holder.id(), new Entry(holder.id(), holder.value()));
        }
        // Workstation recipes are put after inherited ones, so a workstation recipe with the same
        // id replaces the inherited entry.
        for (RecipeHolder<HighEnergyWorkstationRecipe> holder :
                manager.getAllRecipesFor(WorkstationContent.RECIPE_TYPE.get())) {
            entries.put(holder.id(), new Entry(holder.id(), holder.value().delegate()));
        }
        // Registered sources may not reuse any id already present, and a clash aborts the whole
        // rebuild.
        for (Source source : SOURCES.values()) {
            for (Entry entry : source.recipes(manager)) {
                if (entries.putIfAbsent(entry.id(), entry) != null) {
                    throw new IllegalStateException("duplicate workstation recipe " + entry.id());
                }
            }
        }
        // Ordering is by higher priority, then more item inputs, then larger total input count,
        // then id. For example, two priority 0 recipes with inputs of 2 and 3 ingredients place
        // the 3-ingredient one first.
        cached = entries.values().stream()
                .sorted(Comparator.<Entry>comparingInt(entry -> entry.recipe().priority()).reversed()
                        .thenComparing(Comparator.<Entry>comparingInt(
                                entry -> entry.recipe().itemInputs().size()).reversed())
                        .thenComparing(Comparator.<Entry>comparingLong(
                                        entry -> entry.recipe().itemInputs().stream()
                                                .mapToLong(OverloadProcessingIngredient::count).sum())
                                .reversed())
                        .thenComparing(Entry::id))
                .toList();
        cachedManager = manager;
        cachedSources = manager.getRecipes();
        return cached;
    }

    public static Optional<Entry> find(RecipeManager manager, ResourceLocation id) {
        // Goes through recipes, so it can trigger a cache rebuild, and it returns empty for an
        // unknown id.
        return recipes(manager).stream().filter(entry -> entry.id().equals(id)).findFirst();
    }

    public static int inputFluidAmount(OverloadProcessingRecipe recipe) {
        // When the upstream method is missing, the fluid stack's own amount is the demand.
        if (FLUID_AMOUNT == null) {
            return recipe.fluidInput().getAmount();
        }
        try {
            return (Integer) FLUID_AMOUNT.invoke(recipe);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("cannot read recipe fluid demand", failure);
        }
    }

    public static Optional<Batch> select(
            RecipeManager manager,
            WorkstationBuffer inputs,
            WorkstationBuffer outputs,
            FluidStack inputFluid,
            FluidStack outputFluid) {
        return select(manager, inputs, outputs, inputFluid, outputFluid,
                WorkstationSettings.capture());
    }

    static Optional<Batch> select(
            RecipeManager manager,
            WorkstationBuffer inputs,
            WorkstationBuffer outputs,
            FluidStack inputFluid,
            FluidStack outputFluid,
            WorkstationSettings settings) {
        Batch best = null;
        for (Entry entry : recipes(manager)) {
            Optional<Batch> candidate = evaluate(
                    entry, inputs, outputs, inputFluid, outputFluid, settings);
            // The comparison is strict, so on equal parallel counts the earlier entry wins, which
            // favours the higher priority in the sorted order.
            if (candidate.isPresent() && (best == null
                    || candidate.get().parallel() > best.parallel())) {
                best = candidate.get();
            }
        }
        return Optional.ofNullable(best);
    }

    public static Optional<Batch> evaluate(
            Entry entry,
            WorkstationBuffer inputs,
            WorkstationBuffer outputs,
            FluidStack inputFluid,
            FluidStack outputFluid) {
        return evaluate(entry, inputs, outputs, inputFluid, outputFluid,
                WorkstationSettings.capture());
    }

    static Optional<Batch> evaluate(
            Entry entry,
            WorkstationBuffer inputs,
            WorkstationBuffer outputs,
            FluidStack inputFluid,
            FluidStack outputFluid,
            WorkstationSettings settings) {
        OverloadProcessingRecipe recipe = entry.recipe();
        List<OverloadProcessingIngredient> requirements = recipe.itemInputs();
        // The input buffer is treated as exactly nine slots, and available holds a snapshot of
        // their counts.
        int[] available = new int[9];
        int[] demand = new int[requirements.size()];
        boolean[][] matches = new boolean[requirements.size()][9];
        boolean anyInput = false;
        for (int slot = 0; slot < 9; slot++) {
            available[slot] = inputs.count(slot);
            anyInput |= available[slot] > 0;
        }
        // A recipe with no item inputs is only usable when every input slot is empty.
        if (requirements.isEmpty() && anyInput) {
            return Optional.empty();
        }
        for (int requirement = 0; requirement < requirements.size(); requirement++) {
            OverloadProcessingIngredient ingredient = requirements.get(requirement);
            demand[requirement] = ingredient.count();
            for (int slot = 0; slot < 9; slot++) {
                if (available[slot] > 0) {
                    // Each slot is tested with its prototype at the full available count, so an
                    // ingredient that checks the stack size sees the whole slot.
                    matches[requirement][slot] = ingredient.ingredient()
                            .test(inputs.prototype(slot).copyWithCount(available[slot]));
                }
            }
        }
        // Binary search for the largest parallel count that still fits.
        int low = 1;
        // The search assumes that a count which fits implies every smaller count fits. If
        // maxParallel is below 1 the loop never runs and no batch is returned.
        int high = settings.maxParallel();
        Batch best = null;
        while (low <= high) {
            // For example, with maxParallel 8: 4 is tried first; if it fits, 6 is tried; if that
            // fails, 5 decides the result.
            int parallel = low + (high - low) / 2;
            int[] debit = WorkstationAllocation.allocate(
                    available, demand, matches, parallel);
            Batch candidate = debit == null ? null : batch(
                    entry, parallel, debit, outputs, inputFluid, outputFluid, settings);
            if (candidate == null) {
                high = parallel - 1;
            } else {
                best = candidate;
                low = parallel + 1;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Returns null for any of these: input fluid is short, the fluid cost overflows an int, item
     * results do not fit, or the fluid result cannot join the output tank.
     */
    private static Batch batch(
            Entry entry,
            int parallel,
            int[] debit,
            WorkstationBuffer outputs,
            FluidStack inputFluid,
            FluidStack outputFluid,
            WorkstationSettings settings) {
        OverloadProcessingRecipe recipe = entry.recipe();
        if (!recipe.hasRequiredFluid(inputFluid, parallel)) {
            return null;
        }
        // Long arithmetic lets a large parallel count be rejected rather than wrap around; for
        // example, 1000 mB at a parallel of 3,000,000 exceeds Integer.MAX_VALUE.
        long fluidCost = (long) inputFluidAmount(recipe) * parallel;
        if (fluidCost > Integer.MAX_VALUE) {
            return null;
        }
        // Results are inserted into the projection with the slot capacity from settings, and
        // anything short of the full amount rejects the batch.
        WorkstationBuffer projected = outputs.copy(settings.slotCapacity());
        for (ItemStack item : recipe.itemResults()) {
            long amount = (long) item.getCount() * parallel;
            if (projected.insert(item, amount, false) != amount) {
                return null;
            }
        }
        FluidStack fluidResult = recipe.fluidResult();
        long fluidProduced = (long) fluidResult.getAmount() * parallel;
        // Produced fluid must fit alongside the tank's current amount, and a non-empty tank must
        // already hold the same fluid with the same components.
        if (fluidProduced > 0L && (fluidProduced + outputFluid.getAmount() > settings.tankCapacity()
                || !outputFluid.isEmpty()
                && !FluidStack.isSameFluidSameComponents(fluidResult, outputFluid))) {
            return null;
        }
        // When nothing is produced, the tank's current contents carry over unchanged as the
        // projected fluid.
        FluidStack projectedFluid = fluidProduced == 0L
                ? outputFluid.copy()
                : fluidResult.copyWithAmount((int) (fluidProduced + outputFluid.getAmount()));
        return new Batch(entry, parallel, debit, projected, projectedFluid, (int) fluidCost);
    }
}

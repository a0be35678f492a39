// Stand-in for AE2LT's OverloadProcessingFactoryBlockEntity: a grid machine that runs the loaded
// overload-processing recipes, highest priority first, on its ten input slots and its input tank.
// A recipe it can run (inputs, fluid, and room for the results) is worked on while the factory's
// own FE buffer holds the recipe's energy and the grid's storage holds its lightning; after
// 400 ticks, divided by one plus the number of speed cards installed, it takes the inputs, the
// fluid, the FE and the lightning and puts the results into its output slots and tank.
package com.moakiee.ae2lt.blockentity;

import com.moakiee.ae2lt.machine.overloadfactory.OverloadProcessingFactoryInventory;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipe;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeCandidate;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeInput;
import com.moakiee.ae2lt.machine.overloadfactory.recipe.OverloadProcessingRecipeMatch;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.MEStorage;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.UpgradeInventories;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.core.definitions.AEItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class OverloadProcessingFactoryBlockEntity extends AENetworkedBlockEntity implements IUpgradeableObject {
    private static final int BASE_PROCESSING_TICKS = 400;
    private static final int ENERGY_CAPACITY = 10_000_000;
    private static final int TANK_CAPACITY = 16_000;

    private final OverloadProcessingFactoryInventory inventory = new OverloadProcessingFactoryInventory(this::saveChanges);
    private final IUpgradeInventory upgrades =
            UpgradeInventories.forMachine(ModItems.OVERLOAD_PROCESSING_FACTORY.get(), 4, this::saveChanges);
    private final EnergyStorage energyStorage = new EnergyStorage(ENERGY_CAPACITY, ENERGY_CAPACITY, ENERGY_CAPACITY);
    private final FluidTank inputTank = new Tank();
    private final FluidTank outputTank = new Tank();
    private final IActionSource actionSource = IActionSource.ofMachine(this);
    private ResourceLocation processing;
    private int progress;

    public OverloadProcessingFactoryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.OVERLOAD_PROCESSING_FACTORY_ENTITY.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, OverloadProcessingFactoryBlockEntity factory) {
        factory.tick();
    }

    public OverloadProcessingFactoryInventory getInventory() {
        return inventory;
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }

    public EnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    /** What pipes see on every side: fluid goes into the input tank. */
    public IFluidHandler getFluidHandlerCapability(Direction side) {
        return inputTank;
    }

    public FluidStack getInputFluid() {
        return inputTank.getFluid();
    }

    /** The high voltage lightning the grid's storage holds. */
    public long getAvailableHighVoltage() {
        return available(LightningKey.HIGH_VOLTAGE);
    }

    /** The first recipe, by priority, that the inputs and the input tank serve and whose results fit. */
    public Optional<OverloadProcessingRecipeCandidate> findProcessableRecipe() {
        if (level == null) return Optional.empty();
        OverloadProcessingRecipeInput input = OverloadProcessingRecipeInput.fromInventory(inventory, inputTank.getFluid());
        List<RecipeHolder<OverloadProcessingRecipe>> recipes =
                new ArrayList<>(level.getRecipeManager().getAllRecipesFor(ModRecipeTypes.OVERLOAD_PROCESSING_TYPE.get()));
        recipes.sort(Comparator.comparingInt((RecipeHolder<OverloadProcessingRecipe> holder) -> holder.value().priority()).reversed());
        for (RecipeHolder<OverloadProcessingRecipe> holder : recipes) {
            Optional<OverloadProcessingRecipeMatch> match = holder.value().planMatch(input, 1);
            if (match.isPresent() && resultsFit(holder.value())) {
                return Optional.of(new OverloadProcessingRecipeCandidate(holder, match.get()));
            }
        }
        return Optional.empty();
    }

    private void tick() {
        Optional<OverloadProcessingRecipeCandidate> candidate =
                getMainNode().isActive() ? findProcessableRecipe() : Optional.empty();
        ResourceLocation id = candidate.map(found -> found.recipe().id()).orElse(null);
        if (id == null || !id.equals(processing)) {
            processing = id;
            progress = 0;
        }
        if (candidate.isEmpty()) return;
        OverloadProcessingRecipe recipe = candidate.get().recipe().value();
        if (energyStorage.getEnergyStored() < recipe.totalEnergy()
                || available(key(recipe.lightningTier())) < recipe.lightningCost()) {
            return;
        }
        if (++progress >= processingTicks()) {
            finish(recipe, candidate.get().match());
        }
        saveChanges();
    }

    private int processingTicks() {
        int cards = 0;
        for (ItemStack card : upgrades) {
            if (card.is(AEItems.SPEED_CARD.asItem())) cards += card.getCount();
        }
        return Math.max(1, BASE_PROCESSING_TICKS / (1 + cards));
    }

    private void finish(OverloadProcessingRecipe recipe, OverloadProcessingRecipeMatch match) {
        MEStorage storage = networkStorage();
        LightningKey lightning = key(recipe.lightningTier());
        if (recipe.lightningCost() > 0) {
            long taken = storage == null ? 0L : storage.extract(lightning, recipe.lightningCost(), Actionable.MODULATE, actionSource);
            if (taken < recipe.lightningCost()) {
                // Short of lightning: what was taken goes back and the craft waits.
                if (taken > 0) storage.insert(lightning, taken, Actionable.MODULATE, actionSource);
                return;
            }
        }
        energyStorage.extractEnergy((int) recipe.totalEnergy(), false);
        for (int slot = 0; slot < OverloadProcessingFactoryInventory.INPUT_SLOTS; slot++) {
            inventory.extractItem(slot, match.getConsumptionForSlot(slot), false);
        }
        inputTank.drain(recipe.fluidInput().getAmount() * match.parallel(), IFluidHandler.FluidAction.EXECUTE);
        for (ItemStack result : recipe.itemResults()) {
            ItemStack rest = result.copy();
            for (int slot = OverloadProcessingFactoryInventory.FIRST_OUTPUT_SLOT; slot < inventory.getSlots(); slot++) {
                rest = inventory.insertItem(slot, rest, false);
            }
        }
        outputTank.fill(recipe.fluidResult().copy(), IFluidHandler.FluidAction.EXECUTE);
        processing = null;
        progress = 0;
    }

    /** Every item result fits into the output slots together, and the fluid result into the output tank. */
    private boolean resultsFit(OverloadProcessingRecipe recipe) {
        OverloadProcessingFactoryInventory outputs = new OverloadProcessingFactoryInventory(null);
        for (int slot = OverloadProcessingFactoryInventory.FIRST_OUTPUT_SLOT; slot < inventory.getSlots(); slot++) {
            outputs.setStackInSlot(slot, inventory.getStackInSlot(slot).copy());
        }
        for (ItemStack result : recipe.itemResults()) {
            ItemStack rest = result.copy();
            for (int slot = OverloadProcessingFactoryInventory.FIRST_OUTPUT_SLOT; slot < outputs.getSlots(); slot++) {
                rest = outputs.insertItem(slot, rest, false);
            }
            if (!rest.isEmpty()) return false;
        }
        return recipe.fluidResult().isEmpty()
                || outputTank.fill(recipe.fluidResult(), IFluidHandler.FluidAction.SIMULATE) == recipe.fluidResult().getAmount();
    }

    private static LightningKey key(LightningKey.Tier tier) {
        return tier == LightningKey.Tier.EXTREME_HIGH_VOLTAGE ? LightningKey.EXTREME_HIGH_VOLTAGE : LightningKey.HIGH_VOLTAGE;
    }

    private MEStorage networkStorage() {
        IGrid grid = getMainNode().getGrid();
        return grid == null ? null : grid.getStorageService().getInventory();
    }

    private long available(LightningKey key) {
        MEStorage storage = networkStorage();
        return storage == null ? 0L : storage.getAvailableStacks().get(key);
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        data.put("Inventory", inventory.serializeNBT(registries));
        upgrades.writeToNBT(data, "Upgrades", registries);
        data.put("Energy", energyStorage.serializeNBT(registries));
        data.put("InputTank", inputTank.writeToNBT(registries, new CompoundTag()));
        data.put("OutputTank", outputTank.writeToNBT(registries, new CompoundTag()));
        data.putInt("Progress", progress);
        if (processing != null) data.putString("Processing", processing.toString());
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        inventory.deserializeNBT(registries, data.getCompound("Inventory"));
        upgrades.readFromNBT(data, "Upgrades", registries);
        if (data.contains("Energy")) energyStorage.deserializeNBT(registries, data.get("Energy"));
        inputTank.readFromNBT(registries, data.getCompound("InputTank"));
        outputTank.readFromNBT(registries, data.getCompound("OutputTank"));
        progress = data.getInt("Progress");
        processing = data.contains("Processing") ? ResourceLocation.parse(data.getString("Processing")) : null;
    }

    private final class Tank extends FluidTank {
        Tank() {
            super(TANK_CAPACITY);
        }

        @Override
        protected void onContentsChanged() {
            saveChanges();
        }
    }
}

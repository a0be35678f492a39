// Stand-in for AE2LT's TeslaCoilBlockEntity: a grid machine that locks its selected mode when its
// own slots allow one batch, pays the batch's FE over five processing steps, and commits by
// taking its input and inserting the lightning into the grid's storage. High voltage takes two
// overload crystal dust and 25,000 FE for one HV; extreme high voltage takes eight HV from the
// grid and 500,000 FE for one EHV, with a lightning collapse matrix installed. The lock survives
// saving ("LockedMode").
package com.moakiee.ae2lt.blockentity;

import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilEnergyStorage;
import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilInventory;
import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilMode;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModBlocks;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.storage.MEStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class TeslaCoilBlockEntity extends AENetworkedBlockEntity {
    private static final int PROCESSING_STEPS = 5;
    private static final int DUST_PER_HIGH_VOLTAGE = 2;
    private static final long FE_PER_HIGH_VOLTAGE = 25_000L;
    private static final long HIGH_VOLTAGE_PER_EXTREME = 8L;
    private static final long FE_PER_EXTREME_HIGH_VOLTAGE = 500_000L;
    private static final long ENERGY_CAPACITY = 1_000_000L;

    private final TeslaCoilInventory inventory = new TeslaCoilInventory(this::onContentsChanged);
    private final TeslaCoilEnergyStorage energyStorage = new TeslaCoilEnergyStorage(ENERGY_CAPACITY, this::onContentsChanged);
    private final IItemHandler automationInventory = new AutomationInventory();
    private final Logic logic = new Logic();
    private final IActionSource actionSource = IActionSource.ofMachine(this);
    private TeslaCoilMode selectedMode = TeslaCoilMode.HIGH_VOLTAGE;
    private TeslaCoilMode lockedMode;
    private long lockedBatches;
    private long currentTotalEnergy;
    private long consumedEnergy;
    private int processingTicksSpent;

    public TeslaCoilBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TESLA_COIL_ENTITY.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TeslaCoilBlockEntity coil) {
        coil.logic.serverTick();
    }

    public TeslaCoilInventory getInventory() {
        return inventory;
    }

    /** What pipes and other machines see: dust goes in, nothing comes out. */
    public IItemHandler getAutomationInventory() {
        return automationInventory;
    }

    public TeslaCoilEnergyStorage getEnergyStorage() {
        return energyStorage;
    }

    public Logic getLogic() {
        return logic;
    }

    public TeslaCoilMode getSelectedMode() {
        return selectedMode;
    }

    public void cycleMode() {
        TeslaCoilMode[] modes = TeslaCoilMode.values();
        selectedMode = modes[(selectedMode.ordinal() + 1) % modes.length];
        onContentsChanged();
    }

    public boolean hasLockedMode() {
        return lockedMode != null;
    }

    public long getCurrentTotalEnergy() {
        return currentTotalEnergy;
    }

    public long getConsumedEnergy() {
        return consumedEnergy;
    }

    public int getProcessingTicksSpent() {
        return processingTicksSpent;
    }

    public boolean isReadyToCommit() {
        return lockedMode != null && processingTicksSpent >= PROCESSING_STEPS && consumedEnergy >= currentTotalEnergy;
    }

    public boolean isMatrixInstalled() {
        return inventory.isMatrix(inventory.getStackInSlot(TeslaCoilInventory.MATRIX_SLOT));
    }

    public boolean hasLockedModeLocalPrerequisites() {
        return lockedMode != null && hasLocalPrerequisites(lockedMode, lockedBatches);
    }

    @Override
    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
        logic.onStateChanged();
    }

    private void onContentsChanged() {
        saveChanges();
        logic.onStateChanged();
    }

    /** One processing step: lock if unlocked, pay this step's FE, and commit once all is paid. */
    private TickRateModulation processStep() {
        if (!getMainNode().isActive()) return TickRateModulation.SLEEP;
        if (lockedMode == null && (!hasLocalResourcesForMinimumOperation() || !lockSelectedMode())) {
            return TickRateModulation.SLOWER;
        }
        if (!hasLockedModeLocalPrerequisites()) return TickRateModulation.SLOWER;
        if (!isReadyToCommit()) {
            long due = currentTotalEnergy * (processingTicksSpent + 1) / PROCESSING_STEPS - consumedEnergy;
            if (!energyStorage.extractExactly(Math.max(0L, due))) return TickRateModulation.SLOWER;
            consumedEnergy += Math.max(0L, due);
            processingTicksSpent++;
            saveChanges();
            markForClientUpdate();
            if (!isReadyToCommit()) return TickRateModulation.URGENT;
        }
        return commitLockedMode() ? TickRateModulation.URGENT : TickRateModulation.SLOWER;
    }

    private boolean hasLocalResourcesForMinimumOperation() {
        return hasLocalPrerequisites(selectedMode, 1L);
    }

    private boolean lockSelectedMode() {
        if (lockedMode != null) return true;
        long batches = getBatchSizeForMode(selectedMode);
        if (batches <= 0 || !hasLocalPrerequisites(selectedMode, batches)) return false;
        lockedMode = selectedMode;
        lockedBatches = batches;
        currentTotalEnergy = getTotalEnergyFor(selectedMode, batches);
        consumedEnergy = 0L;
        processingTicksSpent = 0;
        saveChanges();
        markForClientUpdate();
        return true;
    }

    private boolean hasLocalPrerequisites(TeslaCoilMode mode, long requestedBatches) {
        if (mode == TeslaCoilMode.HIGH_VOLTAGE) {
            ItemStack dust = inventory.getStackInSlot(TeslaCoilInventory.DUST_SLOT);
            return inventory.isOverloadCrystalDust(dust) && dust.getCount() >= requestedBatches * DUST_PER_HIGH_VOLTAGE;
        }
        return isMatrixInstalled();
    }

    /** One batch at a time, when its input is there and the grid has room for its output. */
    private long getBatchSizeForMode(TeslaCoilMode mode) {
        if (!hasLocalPrerequisites(mode, 1L)) return 0L;
        return canCommitAgainstNetwork(mode, 1L) ? 1L : 0L;
    }

    private long getTotalEnergyFor(TeslaCoilMode mode, long batchSize) {
        return (mode == TeslaCoilMode.HIGH_VOLTAGE ? FE_PER_HIGH_VOLTAGE : FE_PER_EXTREME_HIGH_VOLTAGE) * batchSize;
    }

    private boolean canCommitAgainstNetwork(TeslaCoilMode mode, long batches) {
        if (mode == TeslaCoilMode.HIGH_VOLTAGE) {
            return simulateInsert(LightningKey.HIGH_VOLTAGE, batches) >= batches;
        }
        long input = batches * HIGH_VOLTAGE_PER_EXTREME;
        return simulateExtract(LightningKey.HIGH_VOLTAGE, input) >= input
                && simulateInsert(LightningKey.EXTREME_HIGH_VOLTAGE, batches) >= batches;
    }

    /** Commits a fully paid batch; the lock is released only when the commit went through. */
    public boolean commitLockedMode() {
        if (lockedMode == null || !isReadyToCommit() || !canCommitAgainstNetwork(lockedMode, lockedBatches)) {
            return false;
        }
        boolean committed = lockedMode == TeslaCoilMode.HIGH_VOLTAGE ? commitHighVoltage() : commitExtremeHighVoltage();
        if (committed) {
            lockedMode = null;
            lockedBatches = 0L;
            currentTotalEnergy = 0L;
            consumedEnergy = 0L;
            processingTicksSpent = 0;
            saveChanges();
            markForClientUpdate();
        }
        return committed;
    }

    private boolean commitHighVoltage() {
        if (!hasLocalPrerequisites(TeslaCoilMode.HIGH_VOLTAGE, lockedBatches)) return false;
        inventory.extractItem(TeslaCoilInventory.DUST_SLOT, (int) (lockedBatches * DUST_PER_HIGH_VOLTAGE), false);
        insert(LightningKey.HIGH_VOLTAGE, lockedBatches);
        return true;
    }

    private boolean commitExtremeHighVoltage() {
        if (!hasLocalPrerequisites(TeslaCoilMode.EXTREME_HIGH_VOLTAGE, lockedBatches)) return false;
        long input = lockedBatches * HIGH_VOLTAGE_PER_EXTREME;
        long taken = extract(LightningKey.HIGH_VOLTAGE, input);
        if (taken < input) {
            // Short of input: what was taken goes back and the batch waits.
            if (taken > 0) insert(LightningKey.HIGH_VOLTAGE, taken);
            return false;
        }
        insert(LightningKey.EXTREME_HIGH_VOLTAGE, lockedBatches);
        return true;
    }

    private MEStorage networkStorage() {
        IGrid grid = getMainNode().getGrid();
        return grid == null ? null : grid.getStorageService().getInventory();
    }

    private long simulateInsert(LightningKey key, long amount) {
        MEStorage storage = networkStorage();
        return storage == null ? 0L : storage.insert(key, amount, Actionable.SIMULATE, actionSource);
    }

    private long insert(LightningKey key, long amount) {
        MEStorage storage = networkStorage();
        return storage == null ? 0L : storage.insert(key, amount, Actionable.MODULATE, actionSource);
    }

    private long simulateExtract(LightningKey key, long amount) {
        MEStorage storage = networkStorage();
        return storage == null ? 0L : storage.extract(key, amount, Actionable.SIMULATE, actionSource);
    }

    private long extract(LightningKey key, long amount) {
        MEStorage storage = networkStorage();
        return storage == null ? 0L : storage.extract(key, amount, Actionable.MODULATE, actionSource);
    }

    /** What the block drops besides itself when it is removed: the contents of both slots. */
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            if (!inventory.getStackInSlot(slot).isEmpty()) drops.add(inventory.getStackInSlot(slot).copy());
        }
    }

    /** Empties both slots, once their contents were dropped. */
    public void clearContent() {
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            inventory.setItemDirect(slot, ItemStack.EMPTY);
        }
    }

    /** Drops the coil's contents where it stood and empties it. */
    public void dropContents(Level level, BlockPos pos) {
        List<ItemStack> drops = new ArrayList<>();
        addAdditionalDrops(level, pos, drops);
        clearContent();
        for (ItemStack drop : drops) Block.popResource(level, pos, drop);
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        data.put("Inventory", inventory.serializeNBT(registries));
        data.putLong("Energy", energyStorage.getStoredEnergyLong());
        data.putString("SelectedMode", selectedMode.name());
        if (lockedMode != null) {
            data.putString("LockedMode", lockedMode.name());
            data.putLong("LockedBatches", lockedBatches);
            data.putLong("ConsumedEnergy", consumedEnergy);
            data.putInt("ProcessingTicks", processingTicksSpent);
        }
    }

    /** The total FE of a locked batch is worked out again from its mode and size. */
    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        inventory.deserializeNBT(registries, data.getCompound("Inventory"));
        energyStorage.setStoredEnergy(data.getLong("Energy"));
        selectedMode = data.contains("SelectedMode") ? TeslaCoilMode.valueOf(data.getString("SelectedMode"))
                : TeslaCoilMode.HIGH_VOLTAGE;
        lockedMode = data.contains("LockedMode") ? TeslaCoilMode.valueOf(data.getString("LockedMode")) : null;
        lockedBatches = lockedMode == null ? 0L : Math.max(1L, data.getLong("LockedBatches"));
        currentTotalEnergy = lockedMode == null ? 0L : getTotalEnergyFor(lockedMode, lockedBatches);
        consumedEnergy = lockedMode == null ? 0L : Math.clamp(data.getLong("ConsumedEnergy"), 0L, currentTotalEnergy);
        processingTicksSpent = lockedMode == null ? 0 : Math.clamp(data.getInt("ProcessingTicks"), 0, PROCESSING_STEPS);
    }

    /** The coil's grid ticking: runs a processing step when its wait is over. */
    public final class Logic {
        private int wait;

        public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
            return processStep();
        }

        /** Something changed: the next server tick runs a step. */
        public void onStateChanged() {
            wait = 0;
        }

        private void serverTick() {
            if (--wait > 0) return;
            TickRateModulation rate = tickingRequest(getMainNode().getNode(), 1);
            wait = rate == TickRateModulation.URGENT ? 1 : rate == TickRateModulation.SLOWER ? 20 : Integer.MAX_VALUE;
        }
    }

    private final class AutomationInventory implements IItemHandler {
        @Override
        public int getSlots() {
            return inventory.getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return inventory.getStackInSlot(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return slot == TeslaCoilInventory.DUST_SLOT ? inventory.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return inventory.getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return slot == TeslaCoilInventory.DUST_SLOT && inventory.isItemValid(slot, stack);
        }
    }
}

/*
 * Runs a simulation chamber on an AE2 grid. Each server tick it repays owed lightning, tops up its
 * FE buffer from the grid's Applied Flux storage, moves pending outputs into the output slots,
 * advances or starts a batch, and ejects outputs to neighbours. A batch starts only when nothing
 * is pending and the start interval has passed; it pays FE from the buffer and HV through the
 * grid, counts down its ticks, then rolls drops once per parallel operation. FE the buffer refused
 * and lightning the grid would not take back are kept as credit and debt that later ticks settle,
 * and both are saved with the block. Frequency binding calls are forwarded to a binding object
 * across load, chunk unload and removal.
 */
package dev.miveza.machine;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.SettingsFrom;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingAccess;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingHost;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.SimulationConfig;
import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.compat.AppliedFluxEnergy;
import dev.miveza.compat.AppliedFluxRefunds;
import dev.miveza.compat.FrequencyBindingLifecycle;
import dev.miveza.compat.LightningNetwork;
import dev.miveza.compat.SimulationLightningPayment;
import dev.miveza.compat.UpstreamApi;
import dev.miveza.config.ConfiguredEnergyStorage;
import dev.miveza.config.MachineSettings;
import dev.miveza.data.SimulationResolvers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The single simulation chamber. Slot 0 holds a bound or perfect crystal, slot 1 lightning
 * collapse matrices (each adds parallel operations), slots 4 to 12 the outputs. Every start
 * interval it starts a batch of parallel operations of its crystal's profile, paying FE from its
 * buffer and HV from its grid; when the batch's time is up its outputs go to the output slots, and
 * every tick some of them are ejected into the neighbours.
 */
public final class SimulationChamberBlockEntity extends AENetworkedBlockEntity implements IActionHost, FrequencyBindingHost {
    public static final int CRYSTAL_SLOT = 0;
    public static final int MATRIX_SLOT = 1;
    public static final int FIRST_OUTPUT = 4;
    /**
     * Slots 2 and 3 are neither crystal, matrix nor output, so isItemValid refuses every stack
     * there; outputs run from 4 to 12.
     */
    public static final int SLOTS = 13;

    /**
     * Every content change calls saveChanges, so slot edits are saved with the block.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(SLOTS) {
        @Override
        public int getSlotLimit(int slot) {
            // Read at insert, so a lowered limit refuses more matrices but keeps those already in.
            return slot == MATRIX_SLOT ? SimulationConfig.MATRIX_LIMIT.get() : 99;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (slot == CRYSTAL_SLOT) return CrystalDataAccess.isSimulationCrystal(stack);
            if (slot == MATRIX_SLOT) return stack.is((Item) ModItems.LIGHTNING_COLLAPSE_MATRIX.get());
            // Output slots accept any item, which lets flush fill them through insertItem, since
            // insertItem checks this method.
            return slot >= FIRST_OUTPUT;
        }

        @Override
        protected void onContentsChanged(int slot) {
            saveChanges();
        }
    };
    /**
     * Capacity and per-call receive rate are passed as suppliers rather than fixed numbers, and
     * changes to the buffer call saveChanges.
     */
    private final ConfiguredEnergyStorage energy = new ConfiguredEnergyStorage(
            MachineSettings.SIMULATION_ENERGY_CAPACITY::get, MachineSettings.SIMULATION_RECEIVE_PER_CALL::get,
            this::saveChanges);
    private final FrequencyBindingAccess frequency = FrequencyApi.createBinding(this);
    /**
     * True from a chunk unload until the next onLoad or clearRemoved, so a setRemoved during the
     * unload skips the binding's removal handling.
     */
    private boolean frequencyUnloading;
    /**
     * FE already taken from the grid that the buffer could not hold; it is fed into the buffer at
     * the start of each charge and is never negative.
     */
    private long networkFeCredit;
    /**
     * Key under which AppliedFluxRefunds keeps FE for this machine while it is removed; it travels
     * with the dismantled item and is adopted when the item is placed.
     */
    private UUID networkFeRefundIdentity = UUID.randomUUID();
    /** Set during a withdrawal, so a drop packed inside it still carries the refund identity. */
    private boolean feTransferInProgress;
    /** Lightning taken for a failed payment that the grid did not take back; repaid by tick(). */
    private long lightningRefund;
    /**
     * Tier the whole debt is repaid as: "ehv" selects extreme, and on load anything else becomes
     * "hv".
     */
    private String lightningRefundTier = "hv";
    /** Ticks since the last batch check, counted by tick() itself. */
    private int sinceCheck;
    /** The running batch: its crystal, its operations and its ticks left; null when idle. */
    private CrystalData batchCrystal;
    private int batchParallel;
    private int batchRemaining;
    /** Finished outputs that did not fit yet; no batch starts until they are out. */
    private final List<ItemStack> pending = new ArrayList<>();

    public SimulationChamberBlockEntity(BlockPos position, BlockState state) {
        super(ModContent.CHAMBER_ENTITY.get(), position, state);
    }

    public ItemStackHandler inventory() {
        return inventory;
    }

    public ConfiguredEnergyStorage energy() {
        return energy;
    }

    /**
     * Installed matrices count up to the matrix limit, each adding the per-matrix parallel; at
     * least one operation, at most the machine's ceiling.
     */
    public int maximumParallel() {
        ItemStack matrices = inventory.getStackInSlot(MATRIX_SLOT);
        // Anything but matrices in the slot counts as none, and a stack above a lowered limit
        // counts only up to the limit.
        int counted = matrices.is((Item) ModItems.LIGHTNING_COLLAPSE_MATRIX.get())
                ? Math.min(matrices.getCount(), SimulationConfig.MATRIX_LIMIT.get()) : 0;
        // Long arithmetic keeps the product from wrapping; e.g. 5 matrices at 4 each give 20,
        // capped to 16 by a ceiling of 16, while 0 matrices are raised to 1 before the cap.
        long parallel = (long) counted * MachineSettings.SIMULATION_PARALLEL_PER_MATRIX.get();
        return (int) Math.min(MachineSettings.SIMULATION_MAX_PARALLEL.get(), Math.max(1L, parallel));
    }

    public void tick() {
        // Only the server runs the chamber, and a removed entity does nothing.
        if (level == null || level.isClientSide || isRemoved()) return;
        frequency.serverTick();
        repayLightning();
        // Asked with the full capacity, so the buffer is topped up every tick.
        chargeFromNetwork(energy.getMaxEnergyStored());
        // Flushing before the batch step moves pending outputs into slots freed by last tick's
        // ejection, so pending can empty and a start becomes possible.
        flush();
        if (batchCrystal != null) {
            // The count is decremented from the tick after start, so a batch of 3 ticks started on
            // tick t finishes on tick t+3.
            if (--batchRemaining <= 0) finish();
        } else if (pending.isEmpty() && ++sinceCheck >= MachineSettings.SIMULATION_START_INTERVAL.get()) {
            // Reset before start, so a start that fails waits a full interval before trying again.
            sinceCheck = 0;
            start();
        }
        // Ejection runs every tick, during a batch as well as when idle.
        eject();
    }

    /** Returns what the grid takes of the lightning refund debt; the rest stays owed. */
    private void repayLightning() {
        if (lightningRefund <= 0L) return;
        // The tier of the newest debt decides whether the whole amount goes back as extreme or
        // high voltage.
        long returned = LightningNetwork.refund(this, lightningRefund, lightningRefundTier.equals("ehv"));
        if (returned > 0L) {
            // The min keeps the debt at zero or above even if the grid reports taking more than
            // was owed.
            lightningRefund -= Math.min(returned, lightningRefund);
            saveChanges();
        }
    }

    /**
     * Settles FE credit first, then draws from the grid's Applied Flux storage until the buffer
     * holds target FE;
     * FE the buffer refuses and the grid does not take back becomes credit.
     */
    private void chargeFromNetwork(int target) {
        // FE deposited under this identity while the machine was removed comes back as credit
        // before anything else is spent.
        claimNetworkFeRefund();
        if (networkFeCredit > 0L) {
            // Credit above Integer.MAX_VALUE goes in int-sized parts over later ticks, and
            // whatever the buffer refuses stays credit.
            int accepted = energy.receiveEnergy((int) Math.min(Integer.MAX_VALUE, networkFeCredit), false);
            if (accepted > 0) setNetworkFeCredit(networkFeCredit - accepted);
        }
        IGrid grid = getMainNode().getGrid();
        // Credit is settled even off-grid, but drawing new FE needs a positive target, a grid and
        // an active node.
        if (target <= 0 || isRemoved() || grid == null || !getMainNode().isActive()) return;
        // Space is the target capped at capacity, minus what is stored, never negative; e.g.
        // capacity 10000, stored 7500 and target 10000 ask for 2500.
        long space = Math.max(0L, Math.min(target, (long) energy.getMaxEnergyStored()) - energy.getEnergyStored());
        if (space == 0L) return;
        feTransferInProgress = true;
        // finally clears the flag even if the transfer throws, so it never stays set after this
        // call.
        try {
            AppliedFluxEnergy.Transfer transfer = AppliedFluxEnergy.extractInto(grid, IActionSource.ofMachine(this), space,
                    amount -> isRemoved() ? 0L : energy.receiveEnergy((int) Math.min(Integer.MAX_VALUE, amount), false));
            // Credit the transfer reports is kept on the machine, or deposited by identity if the
            // machine was removed during the call.
            retainNetworkFeRefund(transfer.credit());
        } finally {
            feTransferInProgress = false;
        }
    }

    private void setNetworkFeCredit(long value) {
        // Clamped at zero, so the credit never goes negative.
        networkFeCredit = Math.max(0L, value);
        saveChanges();
    }

    private void claimNetworkFeRefund() {
        if (isRemoved()) return;
        long restored = AppliedFluxRefunds.claim(level, networkFeRefundIdentity);
        // addExact throws rather than wrapping if the credit would pass Long.MAX_VALUE.
        if (restored > 0L) setNetworkFeCredit(Math.addExact(networkFeCredit, restored));
    }

    private void retainNetworkFeRefund(long amount) {
        if (amount <= 0L) return;
        // Once removed, the amount goes to AppliedFluxRefunds under this identity, where
        // claimNetworkFeRefund or a dismantled item's identity can recover it.
        if (isRemoved()) AppliedFluxRefunds.deposit(level, networkFeRefundIdentity, amount);
        else setNetworkFeCredit(Math.addExact(networkFeCredit, amount));
    }

    /** Starts a batch when the crystal has a production and FE and HV for it are there. */
    private void start() {
        Optional<CrystalData> crystal = CrystalDataAccess.read(inventory.getStackInSlot(CRYSTAL_SLOT));
        // Without a readable crystal or a server level nothing starts, and tick has already reset
        // the interval counter.
        if (crystal.isEmpty() || !(level instanceof ServerLevel server)) return;
        Optional<SimulationResolvers.Production> production = SimulationResolvers.production(server, crystal.get());
        // A crystal with no production resolved for this level starts nothing.
        if (production.isEmpty()) return;
        int parallel = maximumParallel();
        // FE scales with parallel but HV does not; e.g. fe 1000, parallel 8 and a 50% cost need
        // ceil(8000×50/100) = 4000 FE, while hv 300 at 50% needs 150 HV for the whole batch.
        long fe = percent(Math.multiplyExact(production.get().fe(), (long) parallel), MachineSettings.SIMULATION_ENERGY_COST_PERCENT.get());
        long hv = percent(production.get().hv(), MachineSettings.SIMULATION_LIGHTNING_COST_PERCENT.get());
        // FE is checked before HV is paid, so a short buffer never spends lightning.
        if (energy.getEnergyStored() < fe) return;
        if (hv > 0L) {
            // Lightning taken for a payment that failed and could not be returned is owed and
            // repaid later by repayLightning.
            SimulationLightningPayment.Result paid = SimulationLightningPayment.pay(lightning(), hv, 0L);
            if (paid.refundHv() > 0L) owe(paid.refundHv(), "hv");
            // A failed payment starts nothing and takes no FE.
            if (!paid.paid()) return;
        }
        // Extraction is closed on the buffer, so the paid FE is taken by storing what is left.
        energy.deserializeNBT(server.registryAccess(), IntTag.valueOf((int) (energy.getEnergyStored() - fe)));
        batchCrystal = crystal.get();
        batchParallel = parallel;
        // Rounded up and never below one tick; e.g. time 199 at 50% gives ceil(99.5) = 100 ticks.
        batchRemaining = (int) Math.max(1L, percent(production.get().time(), MachineSettings.SIMULATION_TIME_PERCENT.get()));
        saveChanges();
    }

    private void owe(long amount, String tier) {
        // Saturates at Long.MAX_VALUE instead of overflowing, and the newest tier replaces the old
        // one.
        lightningRefund = lightningRefund > Long.MAX_VALUE - amount ? Long.MAX_VALUE : lightningRefund + amount;
        lightningRefundTier = tier;
        saveChanges();
    }

    /**
     * Adapts the grid to the payment's storage view: extract asks the upstream API with this
     * machine as the action source, and insert hands lightning back through
     * LightningNetwork.refund.
     */
    private SimulationLightningPayment.Storage lightning() {
        return new SimulationLightningPayment.Storage() {
            @Override
            public long extract(boolean extreme, long amount, boolean simulate) {
                // Off-grid, inactive or non-positive requests take nothing.
                if (amount <= 0L || getMainNode().getGrid() == null || !getMainNode().isActive()) return 0L;
                // Clamped so the payment never counts a reply below 0 or above the amount asked.
                return Math.clamp(UpstreamApi.get().extract(SimulationChamberBlockEntity.this, extreme, amount, simulate,
                        IActionSource.ofMachine(SimulationChamberBlockEntity.this)), 0L, amount);
            }

            @Override
            public long insert(boolean extreme, long amount) {
                return LightningNetwork.refund(SimulationChamberBlockEntity.this, amount, extreme);
            }
        };
    }

    /** Rolls the batch's operations into the pending outputs and moves them to the output slots. */
    private void finish() {
        if (level instanceof ServerLevel server) {
            Optional<SimulationResolvers.Production> production = SimulationResolvers.production(server, batchCrystal);
            // Production is resolved again at finish, so a crystal whose production no longer
            // resolves yields nothing but still ends the batch; otherwise each operation rolls
            // once.
            for (int operation = 0; production.isPresent() && operation < batchParallel; operation++) {
                // Drops are merged by item and components, so repeated rolls build up one pending
                // stack each.
                for (ItemStack drop : production.get().roll(server, worldPosition, batchCrystal, "single")) merge(drop);
            }
        }
        // The batch fields are cleared even without a server level, so the machine always returns
        // to idle.
        batchCrystal = null;
        batchParallel = 0;
        batchRemaining = 0;
        // Flushing at once puts what fits into the slots; the rest stays pending and blocks the
        // next start.
        flush();
        saveChanges();
    }

    /**
     * A matching pending stack may grow past its max stack size, since flush splits it; a new drop
     * is stored as a copy.
     */
    private void merge(ItemStack drop) {
        for (ItemStack held : pending) {
            if (ItemStack.isSameItemSameComponents(held, drop)) {
                held.grow(drop.getCount());
                return;
            }
        }
        pending.add(drop.copy());
    }

    private void flush() {
        if (pending.isEmpty()) return;
        for (int index = 0; index < pending.size(); index++) {
            ItemStack left = pending.get(index);
            while (!left.isEmpty()) {
                // Each pass moves at most one max-size stack across slots 4 to 12 in order; e.g.
                // 150 of a 64-stack item goes as 64, 64, then 22 if the slots take them.
                ItemStack part = left.copyWithCount(Math.min(left.getCount(), left.getMaxStackSize()));
                int before = part.getCount();
                for (int slot = FIRST_OUTPUT; slot < SLOTS && !part.isEmpty(); slot++) {
                    part = inventory.insertItem(slot, part, false);
                }
                int moved = before - part.getCount();
                left.shrink(moved);
                // A pass that moves nothing means the slots are full for this item, so the rest
                // waits in pending.
                if (moved == 0) break;
            }
        }
        // Only fully moved stacks leave the list, and partly moved ones keep their place.
        pending.removeIf(ItemStack::isEmpty);
    }

    /**
     * Ejects up to the per-cycle count from the output slots as the workstation ejects: sides in
     * Direction order, each neighbour's item handler asked on its side facing the chamber, matching
     * stacks topped up before empty slots are filled.
     */
    private void eject() {
        int budget = MachineSettings.SIMULATION_EJECT_PER_CYCLE.get();
        for (Direction side : Direction.values()) {
            if (budget <= 0) return;
            // Neighbours in unloaded chunks are skipped without a capability lookup.
            if (!level.hasChunkAt(worldPosition.relative(side))) continue;
            IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.relative(side),
                    side.getOpposite());
            // The budget is shared over every side and slot; e.g. with 64 per cycle, one full slot
            // can use it all on the first side that takes items.
            for (int slot = FIRST_OUTPUT; target != null && slot < SLOTS && budget > 0; slot++) {
                // The simulated extract shows what the slot can offer, and only what the neighbour
                // actually accepted is then taken out.
                ItemStack offered = inventory.extractItem(slot, budget, true);
                // insertItemStacked tops up matching stacks before empty slots and returns what it
                // could not place.
                int accepted = offered.getCount() - ItemHandlerHelper.insertItemStacked(target, offered, false).getCount();
                inventory.extractItem(slot, accepted, false);
                budget -= accepted;
            }
        }
    }

    /** Rounded up, so a positive cost never becomes free. */
    private static long percent(long value, int percent) {
        // E.g. 1 at 1% gives ceil(1/100) = 1, and 250 at 40% gives 100; multiplyExact throws
        // instead of wrapping.
        return Math.ceilDiv(Math.multiplyExact(value, (long) percent), 100L);
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        frequency.save(tag);
        tag.put("Inventory", inventory.serializeNBT(registries));
        tag.put("Energy", energy.serializeNBT(registries));
        tag.putLong("NetworkFeCredit", networkFeCredit);
        tag.putUUID("NetworkFeRefundIdentity", networkFeRefundIdentity);
        tag.putLong("LightningRefund", lightningRefund);
        tag.putString("LightningRefundTier", lightningRefundTier);
        tag.putInt("SinceCheck", sinceCheck);
        // Batch fields are written only while a batch runs, so their absence on load means idle.
        if (batchCrystal != null) {
            tag.put("BatchCrystal", CrystalData.CODEC.encodeStart(NbtOps.INSTANCE, batchCrystal).getOrThrow());
            tag.putInt("BatchParallel", batchParallel);
            tag.putInt("BatchRemaining", batchRemaining);
        }
        ListTag outputs = new ListTag();
        for (ItemStack stack : pending) outputs.add(stack.save(registries));
        tag.put("Pending", outputs);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        frequency.load(tag);
        if (tag.contains("Inventory")) inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        if (tag.contains("Energy")) energy.deserializeNBT(registries, tag.get("Energy"));
        // A negative saved credit is clamped to zero.
        networkFeCredit = Math.max(0L, tag.getLong("NetworkFeCredit"));
        // A tag without an identity keeps the random one set at construction.
        if (tag.hasUUID("NetworkFeRefundIdentity")) networkFeRefundIdentity = tag.getUUID("NetworkFeRefundIdentity");
        // The saved debt replaces the one held, so loading a debt still owed never doubles it.
        lightningRefund = Math.max(0L, tag.getLong("LightningRefund"));
        lightningRefundTier = tag.getString("LightningRefundTier").equals("ehv") ? "ehv" : "hv";
        sinceCheck = Math.max(0, tag.getInt("SinceCheck"));
        batchCrystal = tag.contains("BatchCrystal")
                ? CrystalData.CODEC.parse(NbtOps.INSTANCE, tag.get("BatchCrystal")).result().orElse(null) : null;
        // Both are loaded as at least 1 even when no batch was saved; they are read only while
        // batchCrystal is set.
        batchParallel = Math.max(1, tag.getInt("BatchParallel"));
        batchRemaining = Math.max(1, tag.getInt("BatchRemaining"));
        // Pending is replaced rather than appended to, and stacks that fail to parse are dropped.
        pending.clear();
        for (Tag saved : tag.getList("Pending", Tag.TAG_COMPOUND)) {
            ItemStack.parse(registries, saved).ifPresent(pending::add);
        }
    }

    @Override
    public AENetworkedBlockEntity getFrequencyBindingBlockEntity() {
        return this;
    }

    @Override
    public FrequencyBindingAccess getFrequencyBindingAccess() {
        return frequency;
    }

    @Override
    public void saveFrequencyBindingChanges() {
        saveChanges();
    }

    @Override
    public void markFrequencyBindingForUpdate() {
        markForClientUpdate();
    }

    @Override
    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
        frequency.onMainNodeStateChanged(reason);
    }

    @Override
    public void onLoad() {
        // Cleared on load, so a later removal is reported to the binding again.
        frequencyUnloading = false;
        super.onLoad();
    }

    @Override
    public void onReady() {
        super.onReady();
        frequency.onReady();
    }

    @Override
    public void setRemoved() {
        // During a chunk unload the binding was already told through chunkUnloaded, so it is not
        // also told of removal.
        if (!frequencyUnloading) frequency.setRemoved();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // Set first, so a setRemoved during the unload skips the binding's removal handling.
        frequencyUnloading = true;
        FrequencyBindingLifecycle.chunkUnloaded(frequency);
        super.onChunkUnloaded();
    }

    @Override
    public void clearRemoved() {
        // clearRemoved revives the entity, so the flag is reset and the binding is told only after
        // super has run.
        frequencyUnloading = false;
        super.clearRemoved();
        frequency.clearRemoved();
    }

    @Override
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, Player player) {
        super.exportSettings(mode, builder, player);
        frequency.exportMemorySettings(mode, builder, tag -> {});
        if (mode == SettingsFrom.DISMANTLE_ITEM) {
            claimNetworkFeRefund();
            // A stored refund is claimed first so the item carries the full credit; during a
            // withdrawal the identity is written even with zero credit, so FE deposited under it
            // later can still be recovered.
            if (networkFeCredit > 0L || feTransferInProgress) AppliedFluxRefunds.writeItem(builder, networkFeRefundIdentity, networkFeCredit);
        }
    }

    @Override
    public void importSettings(SettingsFrom mode, DataComponentMap settings, Player player) {
        super.importSettings(mode, settings, player);
        frequency.importMemorySettings(mode, settings, tag -> {});
        if (mode == SettingsFrom.DISMANTLE_ITEM) {
            // The placed machine adopts the item's identity and credit, then claims whatever was
            // deposited under that identity while it was an item.
            AppliedFluxRefunds.ItemRefund refund = AppliedFluxRefunds.readItem(settings);
            if (refund != null) {
                networkFeRefundIdentity = refund.identity();
                networkFeCredit = refund.credit();
                claimNetworkFeRefund();
                saveChanges();
            }
        }
    }

    @Override
    protected Item getItemFromBlockEntity() {
        // The dismantled item is whatever item the current block maps to.
        return getBlockState().getBlock().asItem();
    }
}

package dev.miveza.multiblock;

import appeng.api.config.Actionable;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.SettingsFrom;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingAccess;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingHost;
import com.moakiee.ae2lt.blockentity.OverloadedInterfaceBlockEntity;

import dev.miveza.api.CrystalDataAccess;
import dev.miveza.api.MultiblockSimulationEvents;
import dev.miveza.compat.AppliedFluxEnergy;
import dev.miveza.compat.AppliedFluxRefunds;
import dev.miveza.compat.FrequencyBindingLifecycle;
import dev.miveza.compat.GridConnections;
import dev.miveza.compat.LightningNetwork;
import dev.miveza.compat.SimulationLightningPayment;
import dev.miveza.compat.UpstreamApi;
import dev.miveza.config.ConfiguredEnergyStorage;
import dev.miveza.config.MachineSettings;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * The chamber controller: its identity, which the structure index and menus check, the structure
 * it has formed, if any, its 49 crystal slots, bulk outputs and FE buffer, and the batch it runs.
 */
public final class SimulationControllerBlockEntity extends AENetworkedBlockEntity implements FrequencyBindingHost {
    public static final int CRYSTAL_SLOTS = 49;

    private UUID identity = UUID.randomUUID();
    @Nullable private SimulationStructure structure;
    private String error = "";
    private int selectedBuildSize = 3;
    /** The formed size as the client last heard it; 0 while unformed. */
    private int visualSize;
    private final ItemStackHandler crystals = new ItemStackHandler(CRYSTAL_SLOTS) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return CrystalDataAccess.isSimulationCrystal(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            saveChanges();
        }
    };
    private final BulkOutputBuffer outputs = new BulkOutputBuffer();
    /** Ticks since the last export attempt, counted by tick() itself. */
    private int sinceExport;
    @Nullable private SimulationBatch batch;
    private int nextSlot;
    /** The FE buffer on the multiblock settings; only the controller itself spends from it. */
    private final ConfiguredEnergyStorage energy = new ConfiguredEnergyStorage(
            MachineSettings.MULTIBLOCK_ENERGY_CAPACITY::get, MachineSettings.MULTIBLOCK_RECEIVE_PER_CALL::get,
            this::saveChanges);
    private long feCredit;
    private UUID feRefundIdentity = UUID.randomUUID();
    /** Set during a withdrawal, so a drop packed inside it still carries the refund identity. */
    private boolean feTransferInProgress;
    private final Bridge bridge = new Bridge();
    /** Lightning a failed payment drew and the grid did not take back; retried every tick. */
    private long refundHv;
    private long refundEhv;
    @Nullable private IGridConnection connection;
    @Nullable private BlockPos port;
    private boolean ownedConnection;
    private final FrequencyBindingAccess frequency = FrequencyApi.createBinding(this);
    private boolean frequencyUnloading;

    public SimulationControllerBlockEntity(BlockPos position, BlockState state) {
        super(MultiblockContent.CONTROLLER_ENTITY.get(), position, state);
    }

    /** Lightning over the controller's node: its grid, which a bound frequency joins. */
    private final class Bridge implements SimulationLightningPayment.Storage {
        @Override
        public long extract(boolean extreme, long amount, boolean simulate) {
            if (amount <= 0L || !getMainNode().isActive()) return 0L;
            return Math.clamp(UpstreamApi.get().extract(SimulationControllerBlockEntity.this, extreme, amount,
                    simulate, IActionSource.ofMachine(SimulationControllerBlockEntity.this)), 0L, amount);
        }

        @Override
        public long insert(boolean extreme, long amount) {
            return Math.max(0L, Math.min(LightningNetwork.refund(SimulationControllerBlockEntity.this, amount, extreme),
                    amount));
        }
    }

    public UUID identity() {
        return identity;
    }

    /** The formed structure, or null while unformed. */
    @Nullable public SimulationStructure structure() {
        return structure;
    }

    /** Why the chamber did not form, or "" while formed. */
    public String error() {
        return error;
    }

    /** The formed size, on the client as last synced; 0 while unformed. */
    public int visualSize() {
        return structure != null ? structure.size() : visualSize;
    }

    public int selectedBuildSize() {
        return selectedBuildSize;
    }

    public void setSelectedBuildSize(int size) {
        if (size < 3 || size > 7 || size == selectedBuildSize) return;
        selectedBuildSize = size;
        saveChanges();
    }

    public ItemStackHandler crystals() {
        return crystals;
    }

    public BulkOutputBuffer outputs() {
        return outputs;
    }

    @Nullable public SimulationBatch batch() {
        return batch;
    }

    public ConfiguredEnergyStorage energy() {
        return energy;
    }

    public long availableFe() {
        return energy.getEnergyStored();
    }

    public SimulationLightningPayment.Storage bridge() {
        return bridge;
    }

    /** True while any crystal slot holds a bound or perfect crystal. */
    public boolean hasActiveCrystal() {
        for (int slot = 0; slot < CRYSTAL_SLOTS; slot++) {
            if (CrystalDataAccess.read(crystals.getStackInSlot(slot)).isPresent()) return true;
        }
        return false;
    }

    /**
     * True while formed and every chunk the shell spans is loaded. A shell is at most 7 wide, so
     * it spans at most two chunks per axis and its four bottom corners sample them all.
     */
    public boolean loaded() {
        if (level == null || structure == null) return false;
        int far = structure.size() - 1;
        BlockPos min = structure.min();
        return level.hasChunkAt(min) && level.hasChunkAt(min.offset(far, 0, 0))
                && level.hasChunkAt(min.offset(0, 0, far)) && level.hasChunkAt(min.offset(far, 0, far));
    }

    /**
     * The structure index reports changes to claimed cells here. There is nothing to flag:
     * checkStructure revalidates the whole shell on every call, and tick() calls it every tick.
     */
    public void markStructureDirty() {
    }

    /**
     * Revalidates the shell on every call, trying the formed size first, then the selected one,
     * then 3 to 7. Forming posts BeforeStructureForm; an accepted shell is bound in the index, its
     * glass converted and its members bound and marked formed.
     */
    public void checkStructure() {
        if (level == null || level.isClientSide || isRemoved()
                || !getBlockState().is(MultiblockContent.CONTROLLER.get())) return;
        Direction facing = getBlockState().getValue(SimulationControllerBlock.FACING);
        Set<Integer> sizes = new LinkedHashSet<>();
        if (structure != null) sizes.add(structure.size());
        sizes.add(selectedBuildSize);
        for (int size = 3; size <= 7; size++) sizes.add(size);
        SimulationStructure next = null;
        String failure = "";
        for (int size : sizes) {
            SimulationStructureValidator.Scan scan = SimulationStructureValidator.scan(
                    this, SimulationAutoConstruction.previewMin(worldPosition, facing, size), size);
            if (scan.structure() != null) {
                next = scan.structure();
                break;
            }
            if (size == selectedBuildSize) failure = scan.error();
        }
        if (next == null) {
            if (structure != null) invalidateStructure();
            error = failure;
            return;
        }
        if (next.equals(structure)) {
            error = "";
            return;
        }
        if (structure != null && (structure.size() != next.size() || !structure.min().equals(next.min()))) {
            invalidateStructure();
        }
        if (structure == null && NeoForge.EVENT_BUS.post(new MultiblockSimulationEvents.BeforeStructureForm(this))
                .isCanceled()) {
            error = "formation_cancelled";
            return;
        }
        form(next);
    }

    private void form(SimulationStructure next) {
        SimulationStructureIndex.converting(() -> {
            for (BlockPos pos : next.members()) {
                BlockState state = level.getBlockState(pos);
                if (next.glass().contains(pos) && !state.is(MultiblockContent.GLASS.get())) {
                    level.setBlock(pos, MultiblockContent.GLASS.get().defaultBlockState()
                            .setValue(SimulationGlassBlock.FACE, outward(next, pos))
                            .setValue(SimulationPartBlock.FORMED, true), 3);
                    if (level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity member) member.bind(this, state);
                    continue;
                }
                if (state.hasProperty(SimulationPartBlock.FORMED) && !state.getValue(SimulationPartBlock.FORMED)) {
                    level.setBlock(pos, state.setValue(SimulationPartBlock.FORMED, true), 3);
                }
                if (level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity member && !member.ownedBy(this)) {
                    member.bind(this, null);
                }
            }
            BlockPos center = SimulationLightBlockEntity.center(next.min(), next.size());
            if (level.getBlockState(center).isAir()) level.setBlock(center, MultiblockContent.LIGHT.get().defaultBlockState(), 3);
            if (level.getBlockEntity(center) instanceof SimulationLightBlockEntity light) light.bind(this);
        });
        SimulationStructureIndex.bind(this, next);
        structure = next;
        error = "";
        saveChanges();
        markForClientUpdate();
    }

    /** The side of the cube a side-face cell lies on. */
    private static Direction outward(SimulationStructure structure, BlockPos pos) {
        BlockPos relative = pos.subtract(structure.min());
        int far = structure.size() - 1;
        if (relative.getX() == 0) return Direction.WEST;
        if (relative.getX() == far) return Direction.EAST;
        return relative.getZ() == 0 ? Direction.NORTH : Direction.SOUTH;
    }

    /**
     * Unforms the chamber: the index claims and the owned interface connection go, converted glass
     * turns back into what it was, members are released and the light is removed.
     */
    public void invalidateStructure() {
        SimulationStructure old = structure;
        structure = null;
        disconnect();
        if (level == null) return;
        SimulationStructureIndex.release(this);
        if (old == null || level.isClientSide) return;
        SimulationStructureIndex.converting(() -> {
            for (BlockPos pos : old.members()) {
                if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity member)
                        || !member.ownedBy(this)) continue;
                BlockState state = level.getBlockState(pos);
                BlockState original = member.originalForDrops();
                member.release(this);
                if (state.is(MultiblockContent.GLASS.get())) {
                    level.setBlock(pos, original != null ? original : Blocks.AIR.defaultBlockState(), 3);
                } else if (state.hasProperty(SimulationPartBlock.FORMED) && state.getValue(SimulationPartBlock.FORMED)) {
                    level.setBlock(pos, state.setValue(SimulationPartBlock.FORMED, false), 3);
                }
            }
            BlockPos center = SimulationLightBlockEntity.center(old.min(), old.size());
            if (level.hasChunkAt(center) && level.getBlockEntity(center) instanceof SimulationLightBlockEntity light
                    && light.ownedBy(this)) level.setBlock(center, Blocks.AIR.defaultBlockState(), 3);
        });
        saveChanges();
        markForClientUpdate();
    }

    /**
     * The structure is checked and the interface connection kept before refunds are retried and
     * FE is drawn; then the outputs are exported and the batch runs.
     */
    public void tick() {
        if (level == null || level.isClientSide || isRemoved()) return;
        frequency.serverTick();
        checkStructure();
        refreshConnection();
        if (refundHv > 0L || refundEhv > 0L) {
            refundHv -= bridge.insert(false, refundHv);
            refundEhv -= bridge.insert(true, refundEhv);
            saveChanges();
        }
        charge();
        export();
        run();
    }

    /**
     * Every export interval, while the shell's interface connects the controller to a grid, moves
     * the bulk outputs into the grid's storage; only what the storage accepted leaves the buffer.
     */
    private void export() {
        if (++sinceExport < MachineSettings.MULTIBLOCK_EXPORT_INTERVAL.get()) return;
        sinceExport = 0;
        IGrid grid = getMainNode().getGrid();
        if (connection == null || grid == null || !getMainNode().isActive()) return;
        MEStorage storage = grid.getStorageService().getInventory();
        boolean moved = false;
        for (int index = 0; index < BulkOutputBuffer.ENTRIES; index++) {
            if (outputs.prototype(index).isEmpty()) continue;
            long accepted = Math.clamp(storage.insert(AEItemKey.of(outputs.prototype(index)), outputs.count(index),
                    Actionable.MODULATE, IActionSource.ofMachine(this)), 0L, outputs.count(index));
            moved |= accepted > 0L;
            while (accepted > 0L) {
                accepted -= outputs.extract(index, (int) Math.min(accepted, Integer.MAX_VALUE), false).getCount();
            }
        }
        if (moved) saveChanges();
    }

    /**
     * An unstarted batch that went stale is dropped, and the next tick plans anew; a started one
     * keeps its fixed outcome, pauses while unformed, and flushes all or nothing. A new batch
     * starts no earlier than the tick after a flush.
     */
    private void run() {
        boolean formed = structure != null && loaded();
        if (batch != null && !batch.started) {
            if (!batch.paid && (!formed || stale(batch))) {
                batch = null;
                saveChanges();
                return;
            }
            if (!start(batch)) return;
        }
        if (batch == null) {
            if (!formed) return;
            SimulationBatch planned = SimulationBatchPlanner.plan(this, nextSlot);
            if (planned == null) {
                nextSlot = 0;
                return;
            }
            if (!start(planned)) return;
            batch = planned;
        }
        if (!formed) return;
        if (batch.remaining > 0) batch.remaining--;
        if (batch.remaining == 0 && batch.flush(outputs)) {
            nextSlot = batch.nextSlot % CRYSTAL_SLOTS;
            batch = null;
        }
        saveChanges();
    }

    private boolean stale(SimulationBatch planned) {
        if (!planned.policy.equals(MultiblockData.policy().signature(structure))) return true;
        for (Map.Entry<Integer, ItemStack> input : planned.inputs.entrySet()) {
            if (!ItemStack.matches(crystals.getStackInSlot(input.getKey()), input.getValue())) return true;
        }
        return false;
    }

    /** Pays FE and lightning, all or nothing, and marks the batch started. */
    private boolean start(SimulationBatch planned) {
        if (!planned.paid) {
            if (availableFe() < planned.cost.fe()) return false;
            SimulationLightningPayment.Result paid = SimulationLightningPayment.pay(bridge,
                    planned.cost.hv(), planned.cost.ehv());
            refundHv += paid.refundHv();
            refundEhv += paid.refundEhv();
            if (!paid.paid()) return false;
            // The buffer takes no extraction, so the paid FE is written back as its new level.
            energy.deserializeNBT(null, IntTag.valueOf((int) (energy.getEnergyStored() - planned.cost.fe())));
            planned.paid = true;
        }
        planned.started = true;
        saveChanges();
        return true;
    }

    /**
     * Draws FE from Applied Flux storage on the grid, never AE power; what the buffer refuses and
     * the grid will not take back is kept as credit.
     */
    public void charge() {
        claimFeRefund();
        if (feCredit > 0L) {
            long accepted = store(feCredit);
            if (accepted > 0L) {
                feCredit -= accepted;
                saveChanges();
            }
        }
        IGrid grid = getMainNode().getGrid();
        if (level == null || isRemoved() || grid == null || !getMainNode().isActive()) return;
        long room = Math.max(0L, (long) energy.getMaxEnergyStored() - energy.getEnergyStored());
        long wanted = Math.min(room, MachineSettings.MULTIBLOCK_NETWORK_FE_PER_TICK.get());
        if (wanted <= 0L) return;
        feTransferInProgress = true;
        try {
            AppliedFluxEnergy.Transfer transfer = AppliedFluxEnergy.extractInto(grid, IActionSource.ofMachine(this),
                    wanted, amount -> isRemoved() ? 0L : store(amount));
            retainFeRefund(transfer.credit());
        } finally {
            feTransferInProgress = false;
        }
    }

    /** Takes up to amount through the buffer's receive budget and returns how much it took. */
    private long store(long amount) {
        return energy.receiveEnergy((int) Math.min(amount, Integer.MAX_VALUE), false);
    }

    private void claimFeRefund() {
        if (level == null || isRemoved()) return;
        long restored = AppliedFluxRefunds.claim(level, feRefundIdentity);
        if (restored > 0L) {
            feCredit = Math.addExact(feCredit, restored);
            saveChanges();
        }
    }

    private void retainFeRefund(long amount) {
        if (amount <= 0L) return;
        if (isRemoved()) AppliedFluxRefunds.deposit(level, feRefundIdentity, amount);
        else {
            feCredit = Math.addExact(feCredit, amount);
            saveChanges();
        }
    }

    /** Keeps one connection to the shell's interface, destroying it only if this controller made it. */
    private void refreshConnection() {
        BlockPos expected = structure == null ? null : structure.networkInterface();
        if (expected == null || !loaded()
                || !(level.getBlockEntity(expected) instanceof OverloadedInterfaceBlockEntity network)) {
            disconnect();
            return;
        }
        IGridNode a = getMainNode().getNode();
        IGridNode b = network.getMainNode().getNode();
        if (a == null || b == null) {
            disconnect();
            return;
        }
        if (connection != null && (!expected.equals(port) || !a.getConnections().contains(connection)
                || connection.getOtherSide(a) != b)) disconnect();
        if (connection == null) {
            connection = a.getConnections().stream().filter(c -> c.getOtherSide(a) == b).findFirst().orElse(null);
            ownedConnection = connection == null;
            if (connection == null) connection = GridHelper.createConnection(a, b);
            port = expected;
        }
    }

    private void disconnect() {
        IGridConnection previous = connection;
        boolean owned = ownedConnection;
        connection = null;
        port = null;
        ownedConnection = false;
        GridConnections.destroyOwned(previous, owned);
    }

    public CompoundTag saveMachine(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Identity", identity);
        tag.putInt("SelectedBuildSize", selectedBuildSize);
        tag.put("Energy", energy.serializeNBT(registries));
        tag.putLong("FeCredit", feCredit);
        tag.putUUID("FeRefundIdentity", feRefundIdentity);
        tag.putLong("RefundHv", refundHv);
        tag.putLong("RefundEhv", refundEhv);
        tag.put("Crystals", crystals.serializeNBT(registries));
        tag.put("Outputs", outputs.save(registries));
        tag.putInt("NextSlot", nextSlot);
        if (batch != null) tag.put("Batch", batch.save(registries));
        return tag;
    }

    /**
     * The identity is replaced by the saved one; a formed chamber of another identity is unformed
     * first, and the structure is found again by the next checkStructure.
     */
    public void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
        UUID loaded = tag.hasUUID("Identity") ? tag.getUUID("Identity") : identity;
        if (structure != null && !loaded.equals(identity)) invalidateStructure();
        if (level != null) SimulationStructureIndex.release(this);
        structure = null;
        identity = loaded;
        selectedBuildSize = tag.contains("SelectedBuildSize", Tag.TAG_INT)
                ? Math.clamp(tag.getInt("SelectedBuildSize"), 3, 7) : 3;
        energy.deserializeNBT(registries, tag.get("Energy") instanceof IntTag fe ? fe : IntTag.valueOf(0));
        feCredit = Math.max(0L, tag.getLong("FeCredit"));
        if (tag.hasUUID("FeRefundIdentity")) feRefundIdentity = tag.getUUID("FeRefundIdentity");
        refundHv = Math.max(0L, tag.getLong("RefundHv"));
        refundEhv = Math.max(0L, tag.getLong("RefundEhv"));
        CompoundTag crystalTag = tag.getCompound("Crystals").copy();
        crystalTag.putInt("Size", CRYSTAL_SLOTS);
        crystals.deserializeNBT(registries, crystalTag);
        outputs.load(tag.getCompound("Outputs"), registries);
        nextSlot = Math.clamp(tag.getInt("NextSlot"), 0, CRYSTAL_SLOTS - 1);
        batch = tag.contains("Batch") ? SimulationBatch.load(tag.getCompound("Batch"), registries) : null;
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        frequency.save(tag);
        tag.put("SimulationController", saveMachine(registries));
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        frequency.load(tag);
        loadMachine(tag.getCompound("SimulationController"), registries);
    }

    /** readFromStream() reads these fields in this order. */
    @Override
    protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        data.writeBoolean(structure != null);
        if (structure != null) {
            data.writeBlockPos(structure.min());
            data.writeByte(structure.size());
        }
    }

    @Override
    protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        super.readFromStream(data);
        boolean formed = data.readBoolean();
        BlockPos min = formed ? data.readBlockPos() : null;
        visualSize = formed ? Math.clamp(data.readUnsignedByte(), 3, 7) : 0;
        if (level != null) SimulationShellVisuals.publish(level, worldPosition, min, visualSize);
        return true;
    }

    @Override
    public void onLoad() {
        frequencyUnloading = false;
        super.onLoad();
        if (level != null && !level.isClientSide) checkStructure();
    }

    @Override
    public FrequencyBindingAccess getFrequencyBindingAccess() {
        return frequency;
    }

    @Override
    public AENetworkedBlockEntity getFrequencyBindingBlockEntity() {
        return this;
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
    public void onReady() {
        super.onReady();
        frequency.onReady();
    }

    @Override
    public void setRemoved() {
        // After a chunk unload, the frequency binding is not told the controller was removed.
        if (!frequencyUnloading) frequency.setRemoved();
        if (level != null) {
            SimulationStructureIndex.release(this);
            if (level.isClientSide) SimulationShellVisuals.publish(level, worldPosition, null, 0);
        }
        disconnect();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        frequencyUnloading = true;
        FrequencyBindingLifecycle.chunkUnloaded(frequency);
        if (level != null) SimulationStructureIndex.release(this);
        disconnect();
        super.onChunkUnloaded();
    }

    @Override
    public void clearRemoved() {
        frequencyUnloading = false;
        super.clearRemoved();
        frequency.clearRemoved();
    }

    @Override
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, Player player) {
        super.exportSettings(mode, builder, player);
        frequency.exportMemorySettings(mode, builder, tag -> {});
        if (mode == SettingsFrom.DISMANTLE_ITEM) {
            claimFeRefund();
            if (feCredit > 0L || feTransferInProgress) AppliedFluxRefunds.writeItem(builder, feRefundIdentity, feCredit);
        }
    }

    @Override
    public void importSettings(SettingsFrom mode, DataComponentMap settings, Player player) {
        super.importSettings(mode, settings, player);
        frequency.importMemorySettings(mode, settings, tag -> {});
        if (mode == SettingsFrom.DISMANTLE_ITEM) {
            AppliedFluxRefunds.ItemRefund refund = AppliedFluxRefunds.readItem(settings);
            if (refund != null) {
                // The item's refund identity is adopted before claiming, so refunds deposited
                // under it come back here.
                feRefundIdentity = refund.identity();
                feCredit = refund.credit();
                claimFeRefund();
                saveChanges();
            }
        }
    }
}

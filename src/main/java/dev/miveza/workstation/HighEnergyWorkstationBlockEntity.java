/*
 * Runs a multiblock machine controller that spends laser power to turn the contents of nine input
 * item slots and an input tank into output items and output fluid, then exports the results. Each
 * server `tick` captures settings, rechecks the structure, and reads power from the laser lease.
 * It then picks a recipe batch from a cache keyed by a change counter, counts progress to the
 * cycle length, re-verifies the batch and commits it, and finally pushes outputs to the ME network
 * or to neighbours. The shared `revision` counter, bumped by `changed`, invalidates the cached
 * selection. The `exporting` flag blocks re-entry during external transfers and defers removal
 * handling until the transfer ends. `saveMachine` and `loadMachine` persist the contents both in
 * the world and inside a replacement controller item, while stream and visual-state methods mirror
 * display data to clients.
 */
package dev.miveza.workstation;

import appeng.api.config.Actionable;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.orientation.BlockOrientation;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;
import appeng.api.util.AECableType;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.SettingsFrom;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingAccess;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingHost;

import dev.miveza.compat.FrequencyBindingLifecycle;
import dev.miveza.construction.AutomaticConstruction;
import dev.miveza.core.WorkstationLaserLease;
import dev.miveza.laser.LaserLightManager;
import dev.miveza.laser.LaserStructureIndex;
import dev.miveza.multiblock.SimulationStructureIndex;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Acts as its own action source for ME inserts and forwards its lifecycle events to a frequency
 * binding created for it.
 */
public final class HighEnergyWorkstationBlockEntity extends AENetworkedBlockEntity implements IActionHost, FrequencyBindingHost {
    /**
     * Used only as the initial and fallback client-side threshold; the server always reads the
     * threshold from `WorkstationSettings`.
     */
    public static final long LASER_THRESHOLD = 1_000_000_000L;
    /**
     * `TANK_CAPACITY` only seeds the `FluidTank` constructor; the tanks override `getCapacity` to
     * follow the configured tank limit.
     */
    public static final int TANK_CAPACITY = 1_024_000_000, MAX_PARALLEL = 1024, RECEIPT_LEASE = 22;
    public static final int AUTOMATIC_OUTPUT_LIMIT = Integer.MAX_VALUE;
    /**
     * Starts random for a new controller and is replaced by the saved `Identity` on load. Exports
     * and construction compare against a captured copy to notice that this controller was replaced
     * mid-operation.
     */
    private UUID identity = UUID.randomUUID();
    private final FrequencyBindingAccess frequency = FrequencyApi.createBinding(this);
    /**
     * Both buffers get `changed` as their change callback, so any edit bumps `revision` and
     * invalidates the cached recipe selection.
     */
    private final WorkstationBuffer inputs = new WorkstationBuffer(this::changed), outputs = new WorkstationBuffer(this::changed);
    private final FluidTank inputTank = createTank(), outputTank = createTank();
    /**
     * Identity key for this controller's entry in the shell visuals; the same object is passed
     * when publishing and when removing.
     */
    private final Object workstationVisualToken = new Object();
    private final WorkstationLaserLease laserLease = new WorkstationLaserLease();
    /**
     * `loading` mutes `changed` during bulk replacement. `dirty` forces a structure check on the
     * next tick. `exporting` marks an external transfer in flight. `deferredRemoval` remembers a
     * removal requested during that transfer. `replacementDropEmitted` limits the
     * contents-carrying drop to one.
     */
    private boolean claimed, visualFormed, dirty = true, loading, frequencyUnloading, eject, networkExport, exporting, deferredRemoval, replacementDropEmitted;
    /**
     * `selectionRevision` of -1 can never equal `revision`, which starts at zero and only grows,
     * so -1 means the selection must be recomputed. `Long.MIN_VALUE` means no drop was prepared.
     */
    private long power, revision, selectionRevision = -1L, dropPreparedTick = Long.MIN_VALUE, visualLaserThreshold = LASER_THRESHOLD;
    private WorkstationSettings selectedSettings;
    /**
     * Compared by reference with the recipe list on each tick; a different list object forces a
     * fresh selection.
     */
    private List<WorkstationRecipes.Entry> selectionCatalog;
    /**
     * `cachedSelection` is the latest choice for the current revision. `pending` is the batch
     * whose progress is being counted.
     */
    private WorkstationRecipes.Batch cachedSelection, pending;
    private int progress, lastParallel;
    private String lastRecipe = "";

    public HighEnergyWorkstationBlockEntity(BlockPos position, BlockState state) {
        // No idle drain; the node needs a channel, so the ME features depend on the grid granting
        // one.
        super(WorkstationContent.CONTROLLER_ENTITY.get(), position, state);
        getMainNode().setIdlePowerUsage(0.0).setFlags(GridFlags.REQUIRE_CHANNEL);
    }

    public UUID identity() { return identity; }
    public Direction facing() { return getBlockState().getValue(HighEnergyWorkstationBlock.FACING); }
    /**
     * Counts from the controller toward the back, which is opposite its facing. Facing north at
     * (0, 64, 0), the center is (0, 67, 3) and the receiver is (0, 67, 6).
     */
    public net.minecraft.core.BlockPos center() { return worldPosition.relative(facing().getOpposite(), 3).above(3); }
    public net.minecraft.core.BlockPos receiver() { return worldPosition.relative(facing().getOpposite(), 6).above(3); }
    public Map<net.minecraft.core.BlockPos, BlockState> template() { return WorkstationStructure.template(worldPosition, facing()); }
    public WorkstationBuffer inputs() { return inputs; }
    public WorkstationBuffer outputs() { return outputs; }
    /**
     * Returns copies, so callers cannot change tank contents through the result.
     */
    public FluidStack fluidInput() { return inputTank.getFluid().copy(); }
    public FluidStack fluidOutput() { return outputTank.getFluid().copy(); }
    public boolean structureClaimed() { return claimed; }
    /**
     * Clients trust the synced `visualFormed`. The server needs the claim, the four corner chunks
     * loaded, and this object still being the block entity at its position.
     */
    public boolean formed() { return level != null && !isRemoved() && (level.isClientSide ? visualFormed : claimed && loaded() && level.getBlockEntity(worldPosition) == this); }
    public long currentPower() {
        // The server asks the lease for the power valid at the current game time instead of
        // returning the cached `power` field.
        return level == null || !formed() ? 0L : level.isClientSide ? power : laserLease.power(level.getGameTime());
    }
    public int progress() { return progress; }
    public long laserThreshold() {
        // Clients use the threshold synced from the server rather than reading settings locally.
        return level != null && level.isClientSide ? visualLaserThreshold : WorkstationSettings.capture().laserThreshold();
    }
    public int cycleTicks() { return WorkstationSettings.capture().cycleTicks(); }
    public int parallelLimit() { return WorkstationSettings.capture().maxParallel(); }
    public int slotCapacity() { return WorkstationSettings.slotLimit(); }
    public int tankCapacity() { return WorkstationSettings.tankLimit(); }
    /**
     * Power must be strictly above the threshold; equal power does not run.
     */
    public boolean working() { return formed() && currentPower() > laserThreshold() && pending != null; }

    private FluidTank createTank() {
        return new FluidTank(TANK_CAPACITY) {
            // Capacity follows the configured limit at every call, so changing the setting resizes
            // both tanks without rebuilding them.
            @Override public int getCapacity() { return tankCapacity(); }

            @Override public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
                // Clamped at zero because the contents may exceed a limit that was lowered after
                // filling.
                int space = Math.max(0, getCapacity() - getFluidAmount());
                if (space == 0 || resource.isEmpty()) {
                    return 0;
                }
                // Keep the base tank capacity in step with the configured limit before filling.
                setCapacity(getCapacity());
                // Offers only what fits. For example, with limit 1000 and 900 stored, a 500 mB
                // offer becomes a 100 mB fill.
                return super.fill(resource.copyWithAmount(Math.min(space, resource.getAmount())), action);
            }

            // Every tank change goes through `changed`, which bumps the revision and syncs.
            @Override protected void onContentsChanged() { changed(); }
        };
    }

    public int lastParallel() { return lastParallel; }
    public String lastRecipe() { return lastRecipe; }
    @Deprecated
    public int sideMode(Direction side) { return 3; }
    @Deprecated
    public void setSideMode(Direction side, int mode) {}
    public boolean eject() { return eject; }
    /**
     * Both export toggles save and notify clients as soon as they are set.
     */
    public void setEject(boolean value) { eject = value; sync(); }
    public boolean networkExport() { return networkExport; }
    public void setNetworkExport(boolean value) { networkExport = value; sync(); }

    /**
     * Skipped while `loading`, so a multi-part replacement such as `commit` or `loadMachine`
     * counts as a single change made explicitly afterwards. Sync is skipped on a removed entity.
     */
    private void changed() {
        if (loading) {
            return;
        }
        revision++;
        selectionRevision = -1L;
        if (!isRemoved()) {
            sync();
        }
    }

    public void sync() { saveChanges(); markForClientUpdate(); }
    public void markStructureDirty() { dirty = true; }
    /**
     * Checks only the chunks holding four positions built from offsets 0 and 6 on two axes. Any
     * unloaded chunk makes the machine unloaded and therefore unformed.
     */
    public boolean loaded() {
        if (level == null) {
            return false;
        }
        for (net.minecraft.core.BlockPos position : List.of(
                WorkstationStructure.position(worldPosition, facing(), 0, 0, 0),
                WorkstationStructure.position(worldPosition, facing(), 6, 0, 0),
                WorkstationStructure.position(worldPosition, facing(), 0, 0, 6),
                WorkstationStructure.position(worldPosition, facing(), 6, 0, 6))) {
            if (!level.hasChunkAt(position)) {
                return false;
            }
        }
        return true;
    }
    /**
     * True when another workstation, laser structure or simulation structure has claimed the cell.
     */
    private boolean occupied(net.minecraft.core.BlockPos position) {
        return WorkstationStructureIndex.occupiedByOther(level, position, this)
                || LaserStructureIndex.occupiedByOther(level, position, this)
                || SimulationStructureIndex.occupiedByOther(level, position, this);
    }

    /**
     * Clears `dirty` first, so a failed check is retried only on the 20-tick schedule or after
     * another mark. Any unloaded, foreign-claimed or mismatched cell invalidates the structure;
     * otherwise the claim is made once.
     */
    public void checkStructure() {
        if (level == null || level.isClientSide || isRemoved()) {
            return;
        }
        dirty = false;
        Map<net.minecraft.core.BlockPos, BlockState> cells = template();
        for (Map.Entry<net.minecraft.core.BlockPos, BlockState> entry : cells.entrySet()) {
            net.minecraft.core.BlockPos position = entry.getKey();
            BlockState expected = entry.getValue();
            if (!level.hasChunkAt(position) || occupied(position)) {
                invalidateStructure();
                return;
            }
            BlockState actual = level.getBlockState(position);
            // Air cells must hold beam air. Other cells must match the template, and the
            // controller cell must also keep the same facing as this entity.
            if (expected.isAir() ? !LaserLightManager.isBeamAir(actual)
                    : !WorkstationStructure.matches(expected, actual)
                    || position.equals(worldPosition)
                    && actual.getValue(HighEnergyWorkstationBlock.FACING) != facing()) {
                invalidateStructure();
                return;
            }
        }
        if (!claimed) {
            // If the index refuses the binding, the claim is withdrawn and the block state stays
            // unformed until a later check succeeds.
            claimed = true;
            if (!WorkstationStructureIndex.bind(this, template().keySet())) {
                claimed = false;
                return;
            }
            setFormedStates(true);
            sync();
        }
    }

    /**
     * Drops all running work and lease power. The block state and sync happen only on a real
     * transition, so repeated invalidation of an unformed structure stays quiet.
     */
    public void invalidateStructure() {
        boolean wasClaimed = claimed;
        claimed = false;
        WorkstationStructureIndex.release(this);
        pending = null;
        cachedSelection = null;
        selectionRevision = -1L;
        progress = 0;
        power = 0L;
        laserLease.clear();
        if (wasClaimed) {
            setFormedStates(false);
            sync();
        }
    }

    /**
     * Writes the `FORMED` property only when the block is still the controller and the value
     * differs, which avoids redundant block updates. `UPDATE_ALL` notifies neighbours and clients.
     */
    private void setFormedStates(boolean formed) {
        if (level == null || level.isClientSide || !level.hasChunkAt(worldPosition)) {
            return;
        }
        BlockState state = level.getBlockState(worldPosition);
        if (state.is(WorkstationContent.CONTROLLER.get())
                && state.getValue(HighEnergyWorkstationBlock.FORMED) != formed) {
            level.setBlock(worldPosition, state.setValue(HighEnergyWorkstationBlock.FORMED, formed),
                    Block.UPDATE_ALL);
        }
    }

    public boolean receiveLaser(Direction incoming, long strength, long receiptTick) {
        // Checking first lets an arriving beam complete forming. The beam must travel in the
        // controller's facing direction with non-negative strength.
        checkStructure();
        if (!formed() || incoming != facing() || strength < 0L) {
            return false;
        }
        if (!laserLease.accept(strength, receiptTick, level.getGameTime())) {
            return false;
        }
        // Caches the lease's power for clients through `markForClientUpdate` only, without saving.
        power = laserLease.power(level.getGameTime());
        markForClientUpdate();
        return true;
    }

    /**
     * Record equality over position and identity lets the lease match a source's later receipts
     * and its release.
     */
    private record LaserSource(net.minecraft.core.BlockPos position, UUID identity) { }

    public boolean receiveLaserFromSource(Direction incoming, long strength, long receiptTick,
                                          net.minecraft.core.BlockPos source, UUID sourceIdentity) {
        checkStructure();
        if (!formed() || incoming != facing() || source == null || sourceIdentity == null) {
            return false;
        }
        // The position is made immutable so a mutable caller position cannot alter the stored key.
        if (!laserLease.acceptSource(new LaserSource(source.immutable(), sourceIdentity), strength, receiptTick,
                level.getGameTime())) {
            return false;
        }
        power = laserLease.power(level.getGameTime());
        markForClientUpdate();
        return true;
    }

    public void releaseLaserSource(net.minecraft.core.BlockPos source, UUID sourceIdentity) {
        if (source == null || sourceIdentity == null) {
            return;
        }
        laserLease.releaseSource(new LaserSource(source, sourceIdentity));
        // If the remaining power is at or below the threshold, the running batch and its progress
        // are dropped at once instead of waiting for the next tick.
        power = level == null ? 0L : laserLease.power(level.getGameTime());
        if (power <= laserThreshold()) {
            pending = null;
            progress = 0;
        }
        markForClientUpdate();
    }

    public AutomaticConstruction.Result build(ServerPlayer player) {
        // The player must be in the same level within 8 blocks, because 64 is the squared distance
        // to the controller's center.
        if (level == null || level.isClientSide || isRemoved() || player.level() != level
                || player.distanceToSqr(worldPosition.getCenter()) > 64.0) {
            return failure("unavailable");
        }
        checkStructure();
        if (formed()) {
            // Reports success with zero placed when nothing needs building.
            return new AutomaticConstruction.Result(true, 0, "already_formed", List.of());
        }
        UUID captured = identity;
        BlockState state = getBlockState();
        // The plan stays valid only while this controller, its state and its footprint are unchanged.
        Map<net.minecraft.core.BlockPos, BlockState> cells = template();
        // The plan's validity check fails if the controller is removed, reloaded with another
        // identity, changes block state, or if another structure claims any template cell.
        AutomaticConstruction.Plan plan = new AutomaticConstruction.Plan(cells, () ->
                !isRemoved() && identity.equals(captured) && level.hasChunkAt(worldPosition)
                        && level.getBlockEntity(worldPosition) == this && level.getBlockState(worldPosition).equals(state)
                        && cells.keySet().stream().noneMatch(this::occupied));
        // The ME grid is offered only while the main node is active; otherwise construction gets
        // null.
        AutomaticConstruction.Result result = AutomaticConstruction.build(player, this, plan,
                getMainNode().isActive() ? getMainNode().getGrid() : null);
        if (result.successful()) {
            // Rechecks at once so a successful build claims the structure without waiting for the
            // periodic check.
            checkStructure();
        }
        return result;
    }

    private static AutomaticConstruction.Result failure(String reason) {
        return new AutomaticConstruction.Result(false, 0, reason, List.of());
    }

    public void tick() {
        if (level == null || level.isClientSide || isRemoved() || exporting) {
            return;
        }
        // The frequency binding ticks on every server tick, before the formed check.
        frequency.serverTick();
        WorkstationSettings settings = WorkstationSettings.capture();
        // Settings are compared by value. Any change discards the cached selection and restarts
        // progress, because batch size and cycle length may differ.
        if (!settings.equals(selectedSettings)) {
            selectedSettings = settings;
            cachedSelection = null;
            selectionRevision = -1L;
            pending = null;
            progress = 0;
            markForClientUpdate();
        }
        // Besides explicit marks, the structure is revalidated every 20 game ticks.
        if (dirty || level.getGameTime() % 20L == 0L) {
            checkStructure();
        }
        long currentPower = currentPower();
        if (power != currentPower) {
            power = currentPower;
            markForClientUpdate();
        }
        // Without a formed structure and enough power, work resets but exports still run, so
        // outputs keep draining.
        if (!formed() || currentPower <= settings.laserThreshold()) {
            if (progress != 0 || pending != null) {
                progress = 0;
                pending = null;
                markForClientUpdate();
            }
            exportOutputs(settings);
            return;
        }
        List<WorkstationRecipes.Entry> catalog = WorkstationRecipes.recipes(level.getRecipeManager());
        // Reselects only when the buffers changed since the last selection or the recipe list is a
        // different object.
        if (selectionRevision != revision || selectionCatalog != catalog) {
            cachedSelection = WorkstationRecipes.select(level.getRecipeManager(), inputs, outputs, fluidInput(),
                    fluidOutput(), settings).orElse(null);
            selectionRevision = revision;
            selectionCatalog = catalog;
        }
        WorkstationRecipes.Batch candidate = cachedSelection;
        if (candidate == null) {
            pending = null;
            progress = 0;
            exportOutputs(settings);
            return;
        }
        // Progress restarts whenever the chosen batch differs in recipe object, id or parallel
        // count; a same-batch selection keeps counting.
        if (pending == null || pending.entry().recipe() != candidate.entry().recipe()
                || !pending.entry().id().equals(candidate.entry().id())
                || pending.parallel() != candidate.parallel()) {
            pending = candidate;
            progress = 0;
        }
        // With 20 cycle ticks, an unchanged batch commits on its 20th counted tick.
        progress++;
        markForClientUpdate();
        if (progress >= settings.cycleTicks()) {
            // Re-verify the structure and the recipe before committing the batch.
            checkStructure();
            // Looks the recipe up again by id and recomputes the batch against current contents,
            // since the structure check may have cleared `pending`.
            WorkstationRecipes.Entry current = WorkstationRecipes.find(level.getRecipeManager(),
                    pending == null ? candidate.entry().id() : pending.entry().id()).orElse(null);
            WorkstationRecipes.Batch verified = current == null ? null
                    : WorkstationRecipes.evaluate(current, inputs, outputs, fluidInput(), fluidOutput(), settings)
                    .orElse(null);
            // Commits only if the machine is still formed and powered and the fresh batch matches
            // the pending recipe and parallel. Otherwise the cycle ends without consuming
            // anything.
            if (formed() && currentPower() > settings.laserThreshold() && pending != null && verified != null
                    && verified.entry().recipe() == pending.entry().recipe()
                    && verified.parallel() == pending.parallel()) {
                commit(verified);
            }
            // Whether or not it committed, the next tick starts a new cycle from a fresh
            // selection.
            pending = null;
            progress = 0;
            selectionRevision = -1L;
            markForClientUpdate();
        }
        exportOutputs(settings);
    }

    private void commit(WorkstationRecipes.Batch batch) {
        // Debits a copy, so the live buffer changes only in the single replacement below.
        WorkstationBuffer nextInputs = inputs.copy();
        for (int slot = 0; slot < 9; slot++) {
            nextInputs.debit(slot, batch.debit()[slot]);
        }
        FluidStack fluid = fluidInput();
        // A non-positive fluid debit leaves the copied input fluid untouched.
        if (batch.fluidDebit() > 0) {
            fluid.shrink(batch.fluidDebit());
        }
        // `loading` mutes the callbacks from the four replacements so that exactly one `changed`
        // call follows.
        loading = true;
        try {
            inputs.replace(nextInputs);
            // The output buffer and output fluid are set to the batch's values rather than added
            // to.
            outputs.replace(batch.outputs());
            inputTank.setFluid(fluid);
            outputTank.setFluid(batch.fluidOutput().copy());
        } finally {
            loading = false;
        }
        lastParallel = batch.parallel();
        lastRecipe = batch.entry().id().toString();
        changed();
    }

    /**
     * Exposes 18 slots: 0–8 are inputs, which only accept inserts, and 9–17 are outputs, which
     * only allow extraction. The side is ignored and an unformed machine refuses both.
     */
    public IItemHandler automation(Direction side) {
        return new IItemHandler() {
            private void check(int slot) { if (slot < 0 || slot >= 18) throw new IllegalArgumentException("workstation automation slot"); }
            @Override public int getSlots() { return 18; }
            @Override public ItemStack getStackInSlot(int slot) {
                check(slot);
                // Reports at most 64 items of the slot.
                return (slot < 9 ? inputs : outputs).extract(slot % 9, 64, true);
            }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                check(slot);
                if (slot >= 9 || !formed()) {
                    return stack;
                }
                // Returns the unaccepted part. Inserting 64 with 40 accepted returns a copy of 24.
                int accepted = (int) inputs.insert(slot, stack, stack.getCount(), simulate);
                return accepted == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - accepted);
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                check(slot);
                return slot < 9 || !formed() ? ItemStack.EMPTY : outputs.extract(slot - 9, amount, simulate);
            }
            @Override public int getSlotLimit(int slot) { check(slot); return slotCapacity(); }
            // Only input slots accept items, and empty stacks are rejected.
            @Override public boolean isItemValid(int slot, ItemStack stack) { check(slot); return slot < 9 && !stack.isEmpty(); }
        };
    }

    /**
     * Tank 0 is the input and tank 1 the output. Fill always targets the input and drains always
     * come from the output, and both are refused while unformed. Indexes outside 0–1 throw.
     */
    public IFluidHandler fluidAutomation(Direction side) {
        return new IFluidHandler() {
            @Override public int getTanks() { return 2; }
            @Override public FluidStack getFluidInTank(int tank) {
                if (tank < 0 || tank > 1) throw new IllegalArgumentException("workstation tank");
                return tank == 0 ? fluidInput() : fluidOutput();
            }
            @Override public int getTankCapacity(int tank) {
                if (tank < 0 || tank > 1) throw new IllegalArgumentException("workstation tank");
                return tankCapacity();
            }
            @Override public boolean isFluidValid(int tank, FluidStack stack) { return tank == 0; }
            @Override public int fill(FluidStack resource, FluidAction action) { return !formed() ? 0 : inputTank.fill(resource, action); }
            @Override public FluidStack drain(FluidStack resource, FluidAction action) { return !formed() ? FluidStack.EMPTY : outputTank.drain(resource, action); }
            @Override public FluidStack drain(int amount, FluidAction action) { return !formed() ? FluidStack.EMPTY : outputTank.drain(amount, action); }
        };
    }

    /**
     * Gives a single-tank view of one tank that works while unformed but requires the server side,
     * a loaded chunk and this entity still in place. The output view refuses fills; both views
     * allow draining.
     */
    public IFluidHandler manualFluidHandler(boolean output) {
        return new IFluidHandler() {
            private FluidTank tank() { return output ? outputTank : inputTank; }
            private boolean available() {
                return level != null && !level.isClientSide && !isRemoved() && level.hasChunkAt(worldPosition)
                        && level.getBlockEntity(worldPosition) == HighEnergyWorkstationBlockEntity.this;
            }
            private void check(int slot) { if (slot != 0) throw new IllegalArgumentException("manual fluid slot"); }
            @Override public int getTanks() { return 1; }
            @Override public FluidStack getFluidInTank(int slot) { check(slot); return tank().getFluid().copy(); }
            @Override public int getTankCapacity(int slot) { check(slot); return tankCapacity(); }
            @Override public boolean isFluidValid(int slot, FluidStack stack) { check(slot); return !output; }
            @Override public int fill(FluidStack resource, FluidAction action) {
                return output || !available() ? 0 : tank().fill(resource, action);
            }
            @Override public FluidStack drain(FluidStack resource, FluidAction action) {
                return available() ? tank().drain(resource, action) : FluidStack.EMPTY;
            }
            @Override public FluidStack drain(int amount, FluidAction action) {
                return available() ? tank().drain(amount, action) : FluidStack.EMPTY;
            }
        };
    }

    /**
     * Shares one item budget and one fluid budget across the ME phase and all six sides. Each
     * external call is bracketed by `exporting` and followed by a liveness check, so a controller
     * removed or replaced mid-transfer stops exporting.
     */
    private void exportOutputs(WorkstationSettings settings) {
        if (exporting || !formed()) {
            return;
        }
        UUID exportIdentity = identity;
        int budget = settings.itemExportLimit();
        int fluidBudget = settings.fluidExportLimit();
        if (networkExport && getMainNode().isActive() && getMainNode().getGrid() != null) {
            MEStorage storage = getMainNode().getGrid().getStorageService().getInventory();
            IActionSource source = IActionSource.ofMachine(this);
            if (!exportAlive(exportIdentity)) {
                return;
            }
            // Takes up to the remaining budget per slot. With budget 64 and slots holding 10 and
            // 100, it sends 10 and then 54.
            for (int slot = 0; slot < 9 && budget > 0; slot++) {
                int amount = Math.min(budget, outputs.count(slot));
                if (amount == 0) {
                    continue;
                }
                ItemStack prototype = outputs.prototype(slot);
                outputs.debit(slot, amount);
                exporting = true;
                long accepted;
                try {
                    // The amount is debited up front because insertion may re-enter or remove this machine;
                    // only the unaccepted remainder is restored afterwards.
                    accepted = Math.clamp(storage.insert(AEItemKey.of(prototype), amount, Actionable.MODULATE, source),
                            0L, amount);
                    restoreOutput(exportIdentity, slot, prototype, amount - accepted);
                } finally {
                    finishOutputTransfer();
                }
                if (!exportAlive(exportIdentity)) {
                    return;
                }
                // Only accepted items use budget, so refused items leave room for later slots or
                // sides.
                budget -= (int) accepted;
            }
            // The fluid is drained first and the unaccepted part is put back, which mirrors the
            // item debit-then-restore order.
            FluidStack fluid = outputTank.drain(fluidBudget, IFluidHandler.FluidAction.EXECUTE);
            if (!fluid.isEmpty()) {
                exporting = true;
                int accepted;
                try {
                    accepted = (int) Math.clamp(storage.insert(AEFluidKey.of(fluid), fluid.getAmount(), Actionable.MODULATE, source),
                            0L, fluid.getAmount());
                    if (accepted < fluid.getAmount()) {
                        restoreFluidOutput(fluid.copyWithAmount(fluid.getAmount() - accepted));
                    }
                } finally {
                    finishOutputTransfer();
                }
                if (!exportAlive(exportIdentity)) {
                    return;
                }
                fluidBudget -= accepted;
            }
        }
        if (!eject) {
            return;
        }
        // Visits the six neighbours, skipping unloaded chunks, and asks for handlers on the face
        // pointing back at the controller.
        for (Direction side : Direction.values()) {
            if (level.hasChunkAt(worldPosition.relative(side))) {
                IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.relative(side),
                        side.getOpposite());
                if (!exportAlive(exportIdentity)) {
                    return;
                }
                if (target != null) {
                    for (int slot = 0; slot < 9 && budget > 0; slot++) {
                        int amount = Math.min(budget, outputs.count(slot));
                        if (amount == 0) {
                            continue;
                        }
                        ItemStack prototype = outputs.prototype(slot);
                        outputs.debit(slot, amount);
                        exporting = true;
                        int accepted;
                        try {
                            // Stack into already matching neighbour slots before opening empty slots.
                            accepted = insertOutputStacked(exportIdentity, target, prototype, amount);
                            restoreOutput(exportIdentity, slot, prototype, amount - accepted);
                        } finally {
                            finishOutputTransfer();
                        }
                        if (!exportAlive(exportIdentity)) {
                            return;
                        }
                        budget -= accepted;
                    }
                }
                // Neighbour fluid export is attempted per side only while fluid budget remains.
                if (fluidBudget > 0) {
                    IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK,
                            worldPosition.relative(side), side.getOpposite());
                    if (!exportAlive(exportIdentity)) {
                        return;
                    }
                    if (tank != null) {
                        FluidStack fluid = outputTank.drain(fluidBudget, IFluidHandler.FluidAction.EXECUTE);
                        if (!fluid.isEmpty()) {
                            exporting = true;
                            int accepted;
                            try {
                                accepted = Math.clamp(tank.fill(fluid, IFluidHandler.FluidAction.EXECUTE), 0, fluid.getAmount());
                                if (accepted < fluid.getAmount()) {
                                    restoreFluidOutput(fluid.copyWithAmount(fluid.getAmount() - accepted));
                                }
                            } finally {
                                finishOutputTransfer();
                            }
                            if (!exportAlive(exportIdentity)) {
                                return;
                            }
                            fluidBudget -= accepted;
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes two passes, first into slots already holding the same item and components, then into
     * empty ones. Moving 100 items, a matching slot taking 40 leaves 60 for an empty slot. Each
     * liveness failure returns what was accepted so far.
     */
    private int insertOutputStacked(UUID expected, IItemHandler target, ItemStack prototype, int amount) {
        int remaining = amount, slots = target.getSlots();
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int slot = 0; slot < slots && remaining > 0; slot++) {
                if (!exportAlive(expected)) {
                    return amount - remaining;
                }
                ItemStack current = target.getStackInSlot(slot);
                if (!exportAlive(expected)) {
                    return amount - remaining;
                }
                if (pass == 0 ? ItemStack.isSameItemSameComponents(current, prototype) : current.isEmpty()) {
                    ItemStack left = target.insertItem(slot, prototype.copyWithCount(remaining), false);
                    // The leftover count is clamped to what was still offered, so a handler
                    // returning a larger stack cannot raise `remaining`.
                    remaining = Math.clamp(left.getCount(), 0, remaining);
                    if (!exportAlive(expected)) {
                        return amount - remaining;
                    }
                }
            }
        }
        return amount - remaining;
    }

    private boolean exportAlive(UUID expected) {
        // Requires the same identity, a loaded chunk, this object still registered at the
        // position, and a formed structure.
        return level != null && !isRemoved() && identity.equals(expected) && level.hasChunkAt(worldPosition)
                && level.getBlockEntity(worldPosition) == this && formed();
    }
    // Returns the unaccepted remainder to the buffer while this controller still owns it;
    // otherwise the remainder is dropped into the world.
    private void restoreOutput(UUID expected, int slot, ItemStack prototype, long amount) {
        if (amount <= 0L) {
            return;
        }
        // While a removal is deferred, the remainder still goes back into this buffer, so the drop
        // emitted afterwards carries it.
        if (identity.equals(expected)
                && (deferredRemoval || !isRemoved() && level.getBlockEntity(worldPosition) == this)) {
            outputs.restore(slot, prototype, amount);
            return;
        }
        // The amount never exceeds the debited int amount, so the narrowing cast keeps it.
        Block.popResource(level, worldPosition, prototype.copyWithCount((int) amount));
    }

    private void restoreFluidOutput(FluidStack fluid) {
        FluidStack existing = outputTank.getFluid();
        // Summed in a long so an overflow is detected before narrowing.
        long restored = (long) existing.getAmount() + fluid.getAmount();
        if (restored > Integer.MAX_VALUE || !existing.isEmpty() && !FluidStack.isSameFluidSameComponents(existing, fluid)) {
            throw new IllegalStateException("workstation output fluid reservation was changed during transfer");
        }
        // Set directly instead of filled, so the configured capacity cannot cut off the returned
        // fluid.
        outputTank.setFluid(fluid.copyWithAmount((int) restored));
    }

    private void finishOutputTransfer() {
        // Cleared before handling the deferred removal, so the drop logic sees no transfer in
        // progress.
        exporting = false;
        if (deferredRemoval) {
            deferredRemoval = false;
            // A removal requested during the transfer is completed now, unless it was only a chunk unload.
            if (level != null && !frequencyUnloading && (isRemoved()
                    || level.getBlockEntity(worldPosition) != this)) {
                emitReplacementDrop();
            }
        }
    }

    /**
     * Stores contents, toggles and last-batch display values. Progress, the pending batch and
     * power are not stored and restart on load.
     */
    public CompoundTag saveMachine(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Identity", identity);
        tag.put("Inputs", inputs.save(registries));
        tag.put("Outputs", outputs.save(registries));
        CompoundTag in = new CompoundTag(), out = new CompoundTag();
        inputTank.writeToNBT(registries, in);
        outputTank.writeToNBT(registries, out);
        tag.put("InputFluid", in);
        tag.put("OutputFluid", out);
        tag.putBoolean("Eject", eject);
        tag.putBoolean("NetworkExport", networkExport);
        tag.putInt("LastParallel", lastParallel);
        tag.putString("LastRecipe", lastRecipe);
        return tag;
    }

    public void loadMachine(CompoundTag tag, HolderLookup.Provider registries) {
        loading = true;
        try {
            // A tag without `Identity` keeps the current identity, so a controller placed from an
            // item without one stays random.
            if (tag.hasUUID("Identity")) {
                identity = tag.getUUID("Identity");
            }
            inputs.load(tag.getCompound("Inputs"), registries);
            outputs.load(tag.getCompound("Outputs"), registries);
            inputTank.readFromNBT(registries, tag.getCompound("InputFluid"));
            outputTank.readFromNBT(registries, tag.getCompound("OutputFluid"));
            eject = tag.getBoolean("Eject");
            networkExport = tag.getBoolean("NetworkExport");
            lastParallel = Math.max(0, tag.getInt("LastParallel"));
            lastRecipe = tag.getString("LastRecipe");
        } finally {
            loading = false;
        }
        // Resets transient work and lease state, then bumps `revision` so the next tick reselects
        // from the loaded contents.
        dirty = true;
        pending = null;
        progress = 0;
        power = 0L;
        laserLease.clear();
        selectionRevision = -1L;
        revision++;
    }

    @Override public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The binding writes into the root tag while the machine data sits under `Workstation`,
        // the same key the replacement drop uses.
        super.saveAdditional(tag, registries);
        frequency.save(tag);
        tag.put("Workstation", saveMachine(registries));
    }

    @Override public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        frequency.load(tag);
        loadMachine(tag.getCompound("Workstation"), registries);
    }

    /**
     * The field order here must match `readFromStream` exactly. Only inputs are sent per slot, as
     * prototype and count; outputs and fluids are not streamed.
     */
    @Override protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        data.writeBoolean(formed());
        data.writeVarLong(currentPower());
        data.writeVarInt(progress);
        data.writeVarInt(lastParallel);
        data.writeUtf(lastRecipe);
        for (int slot = 0; slot < 9; slot++) {
            ItemStack.OPTIONAL_STREAM_CODEC.encode(data, inputs.prototype(slot));
            data.writeVarInt(inputs.count(slot));
        }
        data.writeVarLong(laserThreshold());
    }

    @Override protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        super.readFromStream(data);
        visualFormed = data.readBoolean();
        // Incoming values are clamped: power and threshold to non-negative, progress to 0–144000,
        // counts to non-negative. Empty prototypes leave their slot empty.
        power = Math.max(0L, data.readVarLong());
        progress = Math.clamp(data.readVarInt(), 0, 144_000);
        lastParallel = Math.max(0, data.readVarInt());
        lastRecipe = data.readUtf();
        WorkstationBuffer next = new WorkstationBuffer();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(data);
            int count = Math.max(0, data.readVarInt());
            if (!stack.isEmpty()) {
                next.restore(slot, stack, count);
            }
        }
        visualLaserThreshold = Math.max(0L, data.readVarLong());
        // Replacing under `loading` keeps the client from bumping `revision` or syncing back.
        loading = true;
        try {
            inputs.replace(next);
        } finally {
            loading = false;
        }
        // After new data arrives the client republishes its menu anchors and shell visuals.
        publishMenuAnchors();
        return true;
    }

    @Override protected void saveVisualState(CompoundTag tag) {
        super.saveVisualState(tag);
        // Mirrors the stream fields for the visual-state path, with inputs stored as a full buffer
        // tag when a level exists.
        tag.putBoolean("Formed", formed());
        tag.putLong("Power", currentPower());
        tag.putLong("LaserThreshold", laserThreshold());
        tag.putInt("Progress", progress);
        if (level != null) {
            tag.put("Inputs", inputs.save(level.registryAccess()));
        }
    }

    @Override protected void loadVisualState(CompoundTag tag) {
        super.loadVisualState(tag);
        visualFormed = tag.getBoolean("Formed");
        power = Math.max(0L, tag.getLong("Power"));
        // A tag without a threshold falls back to the default constant.
        visualLaserThreshold = tag.contains("LaserThreshold")
                ? Math.max(0L, tag.getLong("LaserThreshold")) : LASER_THRESHOLD;
        progress = Math.clamp(tag.getInt("Progress"), 0, 144_000);
        if (level != null) {
            inputs.load(tag.getCompound("Inputs"), level.registryAccess());
        }
        publishMenuAnchors();
    }

    /**
     * Publishing happens only on the client; server calls do nothing.
     */
    private void publishMenuAnchors() {
        if (level != null && level.isClientSide) {
            WorkstationMenuAnchors.publish(this);
            publishWorkstationVisuals();
        }
    }

    public void publishWorkstationVisuals() {
        WorkstationShellVisuals.publish(this, workstationVisualToken);
    }

    public boolean workstationVisualsVisible() {
        return WorkstationShellVisuals.visible(this);
    }

    /**
     * There are three outcomes: suppress because a replacement drop exists, suppress and defer
     * while exporting, or allow the normal drop.
     */
    public boolean suppressControllerDrop() {
        // No normal drop once a replacement drop exists; during an export the removal is finished afterwards.
        if (replacementDropEmitted) {
            return true;
        }
        if (exporting) {
            deferredRemoval = true;
            return true;
        }
        return false;
    }

    /**
     * Remembering the tick lets `preserveOnReplacement` in the same tick skip a second drop.
     */
    public void markDropPrepared() {
        if (exporting) {
            deferredRemoval = true;
        } else {
            dropPreparedTick = level == null ? Long.MIN_VALUE : level.getGameTime();
        }
    }

    /**
     * During an export this only defers. Otherwise a contents-carrying drop is emitted when any
     * buffer or tank holds something and no drop was prepared this tick.
     */
    public void preserveOnReplacement() {
        if (level == null || level.isClientSide) {
            return;
        }
        if (exporting) {
            deferredRemoval = true;
            return;
        }
        // Drop a controller carrying the stored contents unless a drop was already prepared this tick.
        if (!replacementDropEmitted && dropPreparedTick != level.getGameTime()
                && (!inputs.empty() || !outputs.empty() || !inputTank.isEmpty() || !outputTank.isEmpty())) {
            emitReplacementDrop();
        }
    }

    private void emitReplacementDrop() {
        // The flag allows one drop until `clearRemoved` resets it. The item stores the same data
        // as the world save under `Workstation`.
        if (level != null && !level.isClientSide && !replacementDropEmitted) {
            replacementDropEmitted = true;
            ItemStack stack = new ItemStack(WorkstationContent.CONTROLLER_ITEM.get());
            CompoundTag tag = new CompoundTag();
            tag.put("Workstation", saveMachine(level.registryAccess()));
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            Block.popResource(level, worldPosition, stack);
        }
    }

    @Override public void onLoad() {
        // Cleared before the parent's load logic, so a reload after an unload is treated as a
        // normal load.
        frequencyUnloading = false;
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Claim the structure as soon as the controller is loaded.
            checkStructure();
        }
        publishMenuAnchors();
    }

    /**
     * These members forward binding host callbacks to this entity's save and client-update methods
     * and to the binding itself.
     */
    public AENetworkedBlockEntity getFrequencyBindingBlockEntity() { return this; }
    @Override public FrequencyBindingAccess getFrequencyBindingAccess() { return frequency; }
    public void saveFrequencyBindingChanges() { saveChanges(); }
    public void markFrequencyBindingForUpdate() { markForClientUpdate(); }
    public void onMainNodeStateChanged(IGridNodeListener.State reason) {
        frequency.onMainNodeStateChanged(reason);
    }
    @Override public void onReady() {
        super.onReady();
        frequency.onReady();
    }

    /**
     * Deregisters visuals and anchors, defers drop handling if a transfer is in flight unless
     * unloading, and frees the structure claim and lease.
     */
    @Override public void setRemoved() {
        WorkstationShellVisuals.remove(this, workstationVisualToken);
        WorkstationMenuAnchors.remove(this);
        if (exporting && !frequencyUnloading) {
            deferredRemoval = true;
        }
        // During a chunk unload the binding is handled by the unload path instead.
        if (!frequencyUnloading) {
            frequency.setRemoved();
        }
        WorkstationStructureIndex.release(this);
        claimed = false;
        power = 0L;
        laserLease.clear();
        pending = null;
        super.setRemoved();
    }

    @Override public void onChunkUnloaded() {
        WorkstationShellVisuals.remove(this, workstationVisualToken);
        WorkstationMenuAnchors.remove(this);
        // Set before the parent call. If `setRemoved` runs afterwards, it skips
        // `frequency.setRemoved` and the deferred drop.
        frequencyUnloading = true;
        FrequencyBindingLifecycle.chunkUnloaded(frequency);
        WorkstationStructureIndex.release(this);
        claimed = false;
        power = 0L;
        laserLease.clear();
        pending = null;
        super.onChunkUnloaded();
    }

    /**
     * Resets the removal flags so a reused entity can defer and drop again, and marks the
     * structure for rechecking.
     */
    @Override public void clearRemoved() {
        frequencyUnloading = false;
        replacementDropEmitted = false;
        deferredRemoval = false;
        super.clearRemoved();
        frequency.clearRemoved();
        dirty = true;
    }

    @Override public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, Player player) {
        super.exportSettings(mode, builder, player);
        // Memory-card settings also carry the frequency binding's settings; the extra tag callback
        // does nothing.
        frequency.exportMemorySettings(mode, builder, tag -> {});
    }
    @Override public void importSettings(SettingsFrom mode, DataComponentMap settings, Player player) {
        super.importSettings(mode, settings, player);
        frequency.importMemorySettings(mode, settings, tag -> {});
    }
    @Override public IGridNode getActionableNode() { return getMainNode().getNode(); }
    /**
     * Connects to cables on all six sides as a smart cable.
     */
    @Override public Set<Direction> getGridConnectableSides(BlockOrientation orientation) { return EnumSet.allOf(Direction.class); }
    @Override public AECableType getCableConnectionType(Direction direction) { return AECableType.SMART; }
    @Override protected Item getItemFromBlockEntity() { return WorkstationContent.CONTROLLER_ITEM.get(); }
}

/*
 * Runs a locked Tesla Coil batch that began with a Transcendent crystal in slot 0 as exactly one
 * batch. Locking snapshots the FE total and EHV output from MachineSettings. The batch-size,
 * energy, prerequisite and network-space checks are then answered from that snapshot. Both voltage
 * commits are redirected to a commit that reserves one crystal, inserts EHV into the network and
 * rolls back partial inserts. commitLockedMode is wrapped to block reentry and to clear the batch
 * on success. The snapshot, delivered amount and reserved stack go into the block's NBT so an
 * interrupted batch resumes after a reload.
 */
package dev.miveza.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.moakiee.ae2lt.blockentity.TeslaCoilBlockEntity;
import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilInventory;
import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilMode;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.config.MachineSettings;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Runs a Transcendent crystal in the AE2LT Tesla Coil as a single batch with
/// its own FE cost and EHV output. The crystal is reserved while its output is
/// delivered and is handed back when nothing could be delivered.
@Mixin(value = TeslaCoilBlockEntity.class, remap = false)
public abstract class TeslaCoilRecipeMixin {
    /**
     * Fallback FE total, used until the first lock and when a save lacks the FE tag; a fresh lock
     * reads MachineSettings instead.
     */
    @Unique private static final long miveZa$TOTAL_FE = 500_000L;
    /**
     * Fallback EHV output, used in the same two cases as the FE fallback.
     */
    @Unique private static final long miveZa$OUTPUT_EHV = 64L;
    /**
     * NBT flag marking the saved lock as a crystal batch; loading honours it only together with
     * the base class's LockedMode key.
     */
    @Unique private static final String miveZa$RECIPE_TAG =
            "MiveZaTranscendentBatch";
    /**
     * NBT key for the EHV already delivered, so a partly delivered batch resumes with only the
     * remainder owed.
     */
    @Unique private static final String miveZa$OUTPUT_TAG =
            "MiveZaTranscendentDelivered";
    /**
     * NBT key for the crystal taken out of slot 0 but not yet spent.
     */
    @Unique private static final String miveZa$RESERVED_TAG =
            "MiveZaTranscendentReserved";
    /// Persists the FE requirement captured when the recipe was locked.
    @Unique private static final String miveZa$FE_TAG =
            "MiveZaTranscendentTotalFe";
    /// Persists the EHV output captured when the recipe was locked.
    @Unique private static final String miveZa$TARGET_TAG =
            "MiveZaTranscendentOutputEhv";

    @Shadow @Final private TeslaCoilInventory inventory;
    /**
     * Non-null while a mode is locked; the crystal checks below switch from reading slot 0 to
     * reading the flag remembered at lock time.
     */
    @Shadow private TeslaCoilMode lockedMode;
    /**
     * Each shadowed network call returns an amount that the crystal logic compares with the EHV
     * still owed.
     */
    @Shadow private long simulateInsert(LightningKey key, long amount) { throw new AssertionError(); }
    @Shadow private long insert(LightningKey key, long amount) { throw new AssertionError(); }
    @Shadow private long extract(LightningKey key, long amount) { throw new AssertionError(); }

    /**
     * True only for a lock that began with a crystal in slot 0; set at lock, cleared on a failed
     * lock or a successful commit, and restored from NBT.
     */
    @Unique private boolean miveZa$transcendentBatch;
    /**
     * Snapshot taken at lock, so a settings change during a batch leaves the running batch's FE
     * cost unchanged.
     */
    @Unique private long miveZa$totalFe = miveZa$TOTAL_FE;
    @Unique private long miveZa$outputEhv = miveZa$OUTPUT_EHV;
    /**
     * EHV already inserted for the current batch, kept between 0 and the output target; once above
     * zero the crystal counts as spent.
     */
    @Unique private long miveZa$deliveredOutput;
    /**
     * The single crystal pulled from slot 0 for this batch; empty when none is held or once part
     * of the output stayed delivered.
     */
    @Unique private ItemStack miveZa$reservedCrystal = ItemStack.EMPTY;
    /** Set while the guarded locked commit is running. */
    @Unique private boolean miveZa$committing;

    /**
     * Stack count is not checked here; callers that need exactly one crystal check it themselves.
     */
    @Unique
    private boolean miveZa$isCrystal(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModContent.TRANSCENDENT.get());
    }

    @Unique
    private long miveZa$recipeFe() {
        // A locked batch keeps the FE total it was locked with.
        return miveZa$transcendentBatch
                ? miveZa$totalFe
                : MachineSettings.longValue(MachineSettings.TESLA_CRYSTAL_FE);
    }

    @Unique
    private long miveZa$recipeOutput() {
        // A locked batch keeps the EHV output it was locked with.
        return miveZa$transcendentBatch
                ? miveZa$outputEhv
                : MachineSettings.longValue(MachineSettings.TESLA_CRYSTAL_EHV);
    }

    @Unique
    private boolean miveZa$hasMatrix() {
        // Slot 1 holds the catalyst; the crystal logic here only checks it and takes nothing from
        // it.
        ItemStack catalyst = inventory.getStackInSlot(1);
        return !catalyst.isEmpty() && catalyst.is(ModItems.LIGHTNING_COLLAPSE_MATRIX.get());
    }

    @Unique
    private boolean miveZa$isCrystalRecipe() {
        // Unlocked, slot 0 decides; locked, the remembered flag decides, so slot 0 emptying after
        // the crystal is reserved does not change the recipe.
        return lockedMode != null
                ? miveZa$transcendentBatch
                : miveZa$isCrystal(inventory.getStackInSlot(0));
    }

    @Unique
    private boolean miveZa$hasCrystalPrerequisites() {
        // The matrix plus a partial delivery, a reserved crystal or a crystal
        // in slot 0.
        return miveZa$hasMatrix()
                && (miveZa$deliveredOutput > 0L
                || miveZa$isCrystal(miveZa$reservedCrystal)
                || miveZa$isCrystal(inventory.getStackInSlot(0)));
    }

    @Unique
    private boolean miveZa$isLive() {
        // The double cast lets the mixin reach the target block entity's own methods.
        TeslaCoilBlockEntity self = (TeslaCoilBlockEntity) (Object) this;
        Level level = self.getLevel();
        // Only the block entity currently at its position in a server level
        // counts as live.
        return level != null
                && !level.isClientSide()
                && !self.isRemoved()
                && level.getBlockEntity(self.getBlockPos()) == self;
    }

    @Inject(method = "lockSelectedMode", at = @At("HEAD"))
    private void miveZa$rememberRecipe(CallbackInfoReturnable<Boolean> cir) {
        // Only a fresh lock takes a snapshot; locking again while already locked keeps the running
        // batch's values and progress.
        if (lockedMode == null) {
            miveZa$transcendentBatch = miveZa$isCrystal(inventory.getStackInSlot(0));
            miveZa$totalFe = MachineSettings.longValue(MachineSettings.TESLA_CRYSTAL_FE);
            miveZa$outputEhv = MachineSettings.longValue(MachineSettings.TESLA_CRYSTAL_EHV);
            miveZa$deliveredOutput = 0L;
            miveZa$reservedCrystal = ItemStack.EMPTY;
        }
    }

    @Inject(method = "lockSelectedMode", at = @At("RETURN"))
    private void miveZa$discardFailedLock(CallbackInfoReturnable<Boolean> cir) {
        if (lockedMode == null) {
            // The lock failed, so drop the recipe state remembered at HEAD.
            miveZa$transcendentBatch = false;
            miveZa$deliveredOutput = 0L;
            miveZa$reservedCrystal = ItemStack.EMPTY;
        }
    }

    @Inject(method = "hasLocalResourcesForMinimumOperation",
            at = @At("HEAD"), cancellable = true)
    private void miveZa$minimumCrystalResources(CallbackInfoReturnable<Boolean> cir) {
        // With a crystal in slot 0, having the matrix is enough to count as startable, whatever
        // the base check would require.
        if (miveZa$isCrystal(inventory.getStackInSlot(0))) {
            cir.setReturnValue(miveZa$hasMatrix());
        }
    }

    @Inject(method = "hasLocalPrerequisites", at = @At("HEAD"),
            cancellable = true)
    private void miveZa$localCrystalPrerequisites(
            TeslaCoilMode mode, long requestedBatches, CallbackInfoReturnable<Boolean> cir) {
        if (miveZa$isCrystalRecipe()) {
            // Crystal recipes run only as one batch; a request for 2 batches returns false even
            // with every prerequisite met.
            cir.setReturnValue(requestedBatches == 1L
                    && miveZa$hasCrystalPrerequisites());
        } else if (mode == TeslaCoilMode.HIGH_VOLTAGE
                && miveZa$isCrystal(inventory.getStackInSlot(0))) {
            // Reached only under a locked non-crystal recipe, because an unlocked crystal in slot
            // 0 makes isCrystalRecipe true; high-voltage prerequisites then fail while a crystal
            // sits in slot 0.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "canCommitAgainstNetwork", at = @At("HEAD"),
            cancellable = true)
    private void miveZa$crystalOutputSpace(
            TeslaCoilMode mode, long batches, CallbackInfoReturnable<Boolean> cir) {
        if (miveZa$isCrystalRecipe()) {
            // Only the undelivered part must fit: with a 64 EHV target and 40 delivered, the
            // network must accept 24, and at zero remaining no simulation runs.
            long remainingOutput = miveZa$recipeOutput() - miveZa$deliveredOutput;
            // Liveness is checked before and after the simulated insert, so the answer is false if
            // the block entity stopped being live during the network call.
            cir.setReturnValue(batches == 1L && miveZa$isLive()
                    && (remainingOutput == 0L
                    || simulateInsert(LightningKey.EXTREME_HIGH_VOLTAGE, remainingOutput)
                    >= remainingOutput)
                    && miveZa$isLive());
        }
    }

    @Inject(method = "getBatchSizeForMode", at = @At("HEAD"),
            cancellable = true)
    private void miveZa$oneCrystalBatch(TeslaCoilMode mode, CallbackInfoReturnable<Long> cir) {
        if (miveZa$isCrystalRecipe()) {
            // Unlike the commit-time check, this asks the network to accept the full output rather
            // than the remainder; returning 0 means no batch can start.
            boolean canBegin = miveZa$isLive()
                    && miveZa$hasCrystalPrerequisites()
                    && simulateInsert(
                            LightningKey.EXTREME_HIGH_VOLTAGE,
                            miveZa$recipeOutput()) >= miveZa$recipeOutput()
                    && miveZa$isLive();
            cir.setReturnValue(canBegin ? 1L : 0L);
        }
    }

    @Inject(method = "getTotalEnergyFor", at = @At("HEAD"),
            cancellable = true)
    private void miveZa$crystalEnergy(
            TeslaCoilMode mode, long batchSize, CallbackInfoReturnable<Long> cir) {
        // A null mode or zero batches falls through to the base calculation; otherwise the cost is
        // the snapshot total, for example 500000 FE whatever batchSize is.
        if (mode != null && batchSize > 0L && miveZa$isCrystalRecipe()) {
            // A crystal recipe costs its whole FE total as one batch.
            cir.setReturnValue(miveZa$recipeFe());
        }
    }

    @Inject(
            method = {"commitHighVoltage", "commitExtremeHighVoltage"},
            at = @At("HEAD"), cancellable = true)
    private void miveZa$commitCrystalRecipe(CallbackInfoReturnable<Boolean> cir) {
        // Both commit paths are replaced for a locked crystal batch, so the output is EHV
        // whichever mode was locked.
        if (lockedMode != null && miveZa$transcendentBatch) {
            cir.setReturnValue(miveZa$commitCrystal());
        }
    }

    @Unique
    private boolean miveZa$commitCrystal() {
        TeslaCoilBlockEntity self = (TeslaCoilBlockEntity) (Object) this;
        // Failing any of these checks returns false before the crystal or the network is touched.
        if (!miveZa$isLive() || !self.isReadyToCommit()
                || !miveZa$hasCrystalPrerequisites()) {
            return false;
        }

        long remaining = miveZa$recipeOutput() - miveZa$deliveredOutput;
        // Nothing owed, for example a batch reloaded with delivery already at its target, counts
        // as committed at once.
        if (remaining == 0L) {
            return true;
        }
        // The crystal is taken only at the start of a batch; a resumed batch with output delivered
        // or a crystal already reserved does not take a second one.
        if (miveZa$deliveredOutput == 0L && miveZa$reservedCrystal.isEmpty()) {
            ItemStack crystal = inventory.extractItem(0, 1, false);
            // Anything other than exactly one crystal ends the commit before any EHV is inserted.
            if (!miveZa$isCrystal(crystal) || crystal.getCount() != 1) return false;
            miveZa$reservedCrystal = crystal;
        }
        if (!miveZa$isLive()) return false;

        long inserted = insert(LightningKey.EXTREME_HIGH_VOLTAGE, remaining);
        // Delivery grows by what the network took before the liveness check, so the counter
        // matches the network even if the commit stops here.
        miveZa$deliveredOutput += inserted;
        if (!miveZa$isLive()) return false;
        if (inserted == remaining) {
            // All remaining output was delivered.
            return true;
        }

        // Partial insert: take back what was inserted, counting only what
        // could actually be extracted again.
        long reversed = inserted > 0L
                ? extract(LightningKey.EXTREME_HIGH_VOLTAGE, inserted) : 0L;
        // Example with a 64 target: inserted 40 and extracted 40 leaves 0 delivered, so the
        // crystal returns to slot 0; extracted 30 leaves 10 delivered, so the crystal is spent and
        // 54 stays owed.
        miveZa$deliveredOutput -= reversed;
        if (!miveZa$isLive()) return false;
        if (miveZa$deliveredOutput == 0L && !miveZa$reservedCrystal.isEmpty()) {
            // insertItem returns what slot 0 could not take, and that remainder stays reserved for
            // a later attempt or a drop.
            miveZa$reservedCrystal = inventory.insertItem(
                    0, miveZa$reservedCrystal, false);
        } else if (miveZa$deliveredOutput > 0L) {
            // Part of the output stayed delivered, so the crystal is spent.
            miveZa$reservedCrystal = ItemStack.EMPTY;
        }
        // The block is saved, synced and its logic notified only while still live, after the
        // rollback changed the counters or slot 0.
        if (miveZa$isLive()) {
            self.saveChanges();
            self.markForClientUpdate();
            self.getLogic().onStateChanged();
        }
        // A partial insert never counts as committed, even when part of the output stays
        // delivered.
        return false;
    }

    @WrapMethod(method = "commitLockedMode", remap = false)
    private boolean miveZa$guardCommit(Operation<Boolean> original) {
        // Non-crystal locks run the original commit unchanged.
        if (!miveZa$transcendentBatch || lockedMode == null) return original.call();
        // Refuses a nested commit while a crystal commit is already running on this block entity.
        if (miveZa$committing || !miveZa$isLive()) return false;
        TeslaCoilBlockEntity self = (TeslaCoilBlockEntity) (Object) this;
        // The level is read before the commit so the cleanup in finally uses the level the commit
        // started in.
        Level level = self.getLevel();
        miveZa$committing = true;
        try {
            boolean committed = original.call();
            // A successful commit ends the batch, so the next lock takes a fresh snapshot.
            if (committed) {
                miveZa$transcendentBatch = false;
                miveZa$deliveredOutput = 0L;
                miveZa$reservedCrystal = ItemStack.EMPTY;
            }
            return committed;
        } finally {
            miveZa$committing = false;
            // If the block entity is no longer live, drop a still undelivered
            // reserved crystal into the world and forget the reservation.
            if (!miveZa$isLive() && !miveZa$reservedCrystal.isEmpty()) {
                // Only an unspent crystal, with nothing delivered, is popped into the world at the
                // block position; a spent one is just forgotten.
                if (miveZa$deliveredOutput == 0L && level != null && !level.isClientSide()) {
                    Block.popResource(level, self.getBlockPos(),
                            miveZa$reservedCrystal.copy());
                }
                miveZa$reservedCrystal = ItemStack.EMPTY;
            }
        }
    }

    @Inject(
            method = "addAdditionalDrops", at = @At("TAIL"))
    private void miveZa$dropUndeliveredReservation(
            Level level, BlockPos pos, List<ItemStack> drops, CallbackInfo ci) {
        // Adds an unspent reserved crystal to the block's drops; during a commit this is skipped
        // and the finally block above deals with the reservation instead.
        if (!miveZa$committing && miveZa$deliveredOutput == 0L
                && !miveZa$reservedCrystal.isEmpty()) {
            drops.add(miveZa$reservedCrystal.copy());
        }
    }

    @Inject(
            method = "clearContent",
            at = @At("TAIL"))
    private void miveZa$clearUndeliveredReservation(CallbackInfo ci) {
        // Clearing contents forgets the reservation, except during a commit, which keeps its
        // crystal.
        if (!miveZa$committing) miveZa$reservedCrystal = ItemStack.EMPTY;
    }

    @Inject(
            method = "saveAdditional", at = @At("TAIL"))
    private void miveZa$saveRecipe(
            CompoundTag data, HolderLookup.Provider registries, CallbackInfo ci) {
        // Only a locked crystal batch is written; otherwise all five keys are removed so a later
        // load restores no batch.
        if (lockedMode != null && miveZa$transcendentBatch) {
            data.putBoolean(miveZa$RECIPE_TAG, true);
            data.putLong(miveZa$FE_TAG, miveZa$totalFe);
            data.putLong(miveZa$TARGET_TAG, miveZa$outputEhv);
            data.putLong(miveZa$OUTPUT_TAG, miveZa$deliveredOutput);
            if (!miveZa$reservedCrystal.isEmpty()) {
                data.put(miveZa$RESERVED_TAG,
                        miveZa$reservedCrystal.save(registries));
            } else {
                // With no reservation the key is removed, so loading restores no crystal.
                data.remove(miveZa$RESERVED_TAG);
            }
        } else {
            data.remove(miveZa$RECIPE_TAG);
            data.remove(miveZa$FE_TAG);
            data.remove(miveZa$TARGET_TAG);
            data.remove(miveZa$OUTPUT_TAG);
            data.remove(miveZa$RESERVED_TAG);
        }
    }

    @Inject(
            method = "loadTag", at = @At("HEAD"))
    private void miveZa$loadRecipe(
            CompoundTag data, HolderLookup.Provider registries, CallbackInfo ci) {
        // The batch is restored only when the base save also holds a LockedMode entry.
        miveZa$transcendentBatch = data.contains("LockedMode")
                && data.getBoolean(miveZa$RECIPE_TAG);
        // Saves without a stored FE total or output fall back to the default
        // Transcendent values rather than the current settings.
        miveZa$totalFe = miveZa$transcendentBatch
                && data.contains(miveZa$FE_TAG)
                ? Math.clamp(data.getLong(miveZa$FE_TAG), 5L, 16_000_000L)
                : miveZa$TOTAL_FE;
        // Loaded FE is clamped to 5..16000000 and EHV to 1..2000000, so out-of-range saved values
        // move to the nearest bound.
        miveZa$outputEhv = miveZa$transcendentBatch
                && data.contains(miveZa$TARGET_TAG)
                ? Math.clamp(data.getLong(miveZa$TARGET_TAG), 1L, 2_000_000L)
                : miveZa$OUTPUT_EHV;
        // Delivered output is clamped to the target just loaded; a saved 100 against a 64 target
        // loads as 64, which the next commit treats as fully delivered.
        miveZa$deliveredOutput = miveZa$transcendentBatch
                ? Math.clamp(data.getLong(miveZa$OUTPUT_TAG), 0L, miveZa$outputEhv)
                : 0L;
        // A reservation is restored only when nothing was delivered, matching the rule that
        // partial delivery spends the crystal.
        miveZa$reservedCrystal = miveZa$transcendentBatch
                && miveZa$deliveredOutput == 0L
                && data.contains(miveZa$RESERVED_TAG)
                ? ItemStack.parse(registries, data.getCompound(miveZa$RESERVED_TAG))
                        .orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // Anything but exactly one Transcendent crystal, including a stack that failed to parse,
        // is discarded.
        if (!miveZa$isCrystal(miveZa$reservedCrystal)
                || miveZa$reservedCrystal.getCount() != 1) {
            miveZa$reservedCrystal = ItemStack.EMPTY;
        }
    }
}

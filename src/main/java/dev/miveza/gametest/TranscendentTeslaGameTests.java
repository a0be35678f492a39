/*
 * Game tests drive a real Tesla coil block entity inside a powered AE2 grid, calling its ticking
 * logic one step at a time and watching the results through an in-memory MEStorage mounted into
 * that grid. withCoil places the coil above a creative energy cell, waits until tick 40, mounts a
 * fresh LightningStorage, runs the test body and then succeeds. prepare loads fuel, an optional
 * collapse matrix and FE, while tick and ticks call tickingRequest directly instead of waiting for
 * the grid scheduler. The storage's counters, flags and one-shot callbacks are the state each test
 * shares with the coil: tests set capacity or failure modes, advance ticks, save and reload NBT,
 * and assert on HV and EHV counts, slots and FE.
 */
package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.block.networking.CreativeEnergyCellBlock;
import appeng.core.definitions.AEBlocks;
import appeng.menu.SlotSemantics;

import com.moakiee.ae2lt.blockentity.TeslaCoilBlockEntity;
import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilMode;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.menu.TeslaCoilMenu;
import com.moakiee.ae2lt.registry.ModItems;
import com.mojang.authlib.GameProfile;

import dev.miveza.config.MachineSettings;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// Tests at the ACTUAL native Tesla host and AE2 menu boundary.  The callback
/// storages below are real in-memory AE2 MEStorage endpoints mounted into a
/// real AE2 grid; they make transactional backpressure deterministic without
/// reaching into private fields.
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class TranscendentTeslaGameTests {

    /**
     * Checks that the FE cost and EHV output in force when a crystal batch starts are frozen into
     * it. The batch runs under 300000 FE and 40 EHV, delivers only 17 EHV that cannot be taken
     * back, then reloads under 100000 FE and 9 EHV and must still report 300000 FE and finish at
     * 40 EHV in total.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void configuredCrystalRecipeFreezesFeAndPartialOutputAcrossReload(GameTestHelper h) {
        withCoil(h, f -> {
            // Both settings wrap the whole first phase, so the batch starts, charges and partially
            // commits under the same configured FE and EHV.
            SimulationConfigurationGameTests.withValue(MachineSettings.TESLA_CRYSTAL_FE, 300_000L,
                    () -> SimulationConfigurationGameTests.withValue(MachineSettings.TESLA_CRYSTAL_EHV, 40L, () -> {
                        // shortInsert caps every real EHV insert at 17, and refusing EHV
                        // extraction keeps those 17 units in storage, so the commit stays partial
                        // instead of being reversed.
                        f.storage.shortInsert = true;
                        f.storage.refuseExtremeExtraction = true;
                        prepare(h, f, 1, 300_000, true);
                        // Five ticks cover the five charge steps plus the commit attempt that
                        // happens on the fifth step.
                        ticks(f, 5);
                        // The batch stays ready to commit because only 17 of the promised 40 EHV
                        // arrived.
                        h.assertTrue(f.coil.getCurrentTotalEnergy() == 300_000L && f.coil.isReadyToCommit()
                                        && f.storage.extreme == 17L,
                                "configured recipe pays new FE and journals partial actual output");
                    }));
            // The tag is taken outside the configured scope, after the partial commit, so it holds
            // the outstanding batch.
            CompoundTag saved = f.coil.saveWithoutMetadata(h.getLevel().registryAccess());
            SimulationConfigurationGameTests.withValue(MachineSettings.TESLA_CRYSTAL_FE, 100_000L,
                    () -> SimulationConfigurationGameTests.withValue(MachineSettings.TESLA_CRYSTAL_EHV, 9L, () -> {
                        // The tag is loaded under the lower 100000-FE setting, so a consumed value
                        // of 300000 shows the frozen total was restored before consumed energy was
                        // limited to the total.
                        f.coil.loadTag(saved, h.getLevel().registryAccess());
                        h.assertTrue(f.coil.getConsumedEnergy() == 300_000L
                                        && f.coil.getCurrentTotalEnergy() == 300_000L,
                                "load restores frozen batch FE before upstream clamps consumed energy");
                        // With the cap lifted, the 1024 default capacity leaves room, so a final
                        // total of 40 means only the outstanding 23 (40 − 17) were inserted, not
                        // the 9 from the current setting.
                        f.storage.shortInsert = false;
                        tick(f);
                        h.assertTrue(f.storage.extreme == 40L && !f.coil.hasLockedMode()
                                        && f.coil.getInventory().getStackInSlot(0).isEmpty(),
                                "original output promise completes once despite lower current config");
                    }));
        });
    }

    /**
     * Simulates a save made before batches stored their own FE total and EHV output by deleting
     * those two keys, then loads it under tiny settings of 5 FE and 1 EHV. The job must still use
     * 500000 FE and 64 EHV, the figures the unconfigured tests in this class expect.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void legacyLockedCrystalBatchUsesHistoricalFeAndOutput(GameTestHelper h) {
        withCoil(h, f -> {
            // Four ticks leave the batch mid-charge with 400000 FE consumed and 100000 FE still
            // stored.
            prepare(h, f, 1, 500_000, true);
            ticks(f, 4);
            CompoundTag saved = f.coil.saveWithoutMetadata(h.getLevel().registryAccess());
            // Synthesize a save created before this transcendent feature existed.
            saved.remove("MiveZaTranscendentTotalFe");
            saved.remove("MiveZaTranscendentOutputEhv");
            SimulationConfigurationGameTests.withValue(MachineSettings.TESLA_CRYSTAL_FE, 5L,
                    () -> SimulationConfigurationGameTests.withValue(MachineSettings.TESLA_CRYSTAL_EHV, 1L, () -> {
                        f.coil.loadTag(saved, h.getLevel().registryAccess());
                        h.assertTrue(f.coil.getCurrentTotalEnergy() == 500_000L
                                        && f.coil.getConsumedEnergy() == 400_000L,
                                "legacy locked job restores historical fees independently of current values");
                        // One tick pays the final 100000-FE step and commits the historical 64
                        // EHV.
                        tick(f);
                        h.assertTrue(f.storage.extreme == 64L && !f.coil.hasLockedMode(),
                                "legacy job completes historical output exactly once");
                        // A new job started under the current settings has a 5-FE total; after
                        // five ticks it must have finished and added the configured 1 EHV, giving
                        // 64 + 1 = 65.
                        prepare(h, f, 1, 5, true);
                        ticks(f, 5);
                        h.assertTrue(f.storage.extreme == 65L && !f.coil.hasLockedMode(),
                                "minimum five-FE new job advances all five native processing steps");
                    }));
        });
    }

    /**
     * Pairs the coil under test with the storage mounted in its grid, so a test body can reach
     * both.
     */
    private record Fixture(TeslaCoilBlockEntity coil, LightningStorage storage) {}

    /**
     * Looks up the crystal by registry id. The item registry returns air for an unknown id, so the
     * assertion fails the test early instead of letting it run with an empty stack.
     */
    private static ItemStack crystal(GameTestHelper h, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse("overload_sim:transcendent_crystal"));
        h.assertTrue(item != Items.AIR, "transcendent crystal is a real registered item");
        return new ItemStack(item, count);
    }

    /**
     * Sets the block state and returns whatever block entity the level created at that position.
     * The cast assumes the registered Tesla block creates a TeslaCoilBlockEntity.
     */
    private static TeslaCoilBlockEntity place(GameTestHelper h, BlockPos pos) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("ae2lt:tesla_coil"));
        h.getLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        return (TeslaCoilBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    private static void withCoil(GameTestHelper h, Consumer<Fixture> test) {
        // Every grid test uses the same relative position, so helpers such as droppedCrystals
        // search around the coil's own position.
        BlockPos pos = h.absolutePos(new BlockPos(4, 2, 4));
        TeslaCoilBlockEntity coil = place(h, pos);
        // The creative energy cell directly below powers the grid, which the activity assertion at
        // tick 40 needs.
        h.getLevel().setBlockAndUpdate(pos.below(),
                ((CreativeEnergyCellBlock) AEBlocks.CREATIVE_ENERGY_CELL.block()).defaultBlockState());
        // Let NeoForge/AE2 finish native host creation and node activation
        // before the callback network storage is added.
        h.runAtTickTime(40L, () -> {
            // The grid is read only inside the delayed task, after the node has had time to join a
            // grid.
            IGrid grid = coil.getMainNode().getGrid();
            h.assertTrue(grid != null && coil.getMainNode().isActive(),
                    "native Tesla joins a powered real AE grid");
            // A new storage per test starts at 0 HV and 0 EHV with 1024 EHV capacity and no flags
            // or callbacks.
            LightningStorage storage = new LightningStorage();
            // The provider mounts the storage at priority 0, so the coil's lightning inserts and
            // extracts reach this endpoint through the grid's storage service.
            grid.getStorageService().addGlobalStorageProvider(mounts -> mounts.mount(storage, 0));
            // The body runs synchronously inside the scheduled task. A failed assertion throws
            // before succeed is reached, so only a body that completes marks the test passed.
            test.accept(new Fixture(coil, storage));
            h.succeed();
        });
    }

    /**
     * Replaces the fuel slot outright and inserts FE with simulate set to false. The matrix slot
     * is only written when matrix is true; otherwise whatever it already held stays.
     */
    private static void prepare(GameTestHelper h, Fixture f, int crystals, int fe, boolean matrix) {
        f.coil.getInventory().setStackInSlot(0, crystal(h, crystals));
        if (matrix) {
            f.coil.getInventory().setStackInSlot(1, ModItems.LIGHTNING_COLLAPSE_MATRIX.toStack());
        }
        // The FE actually accepted is not checked, so tests rely on the coil's buffer holding the
        // amounts they pass, up to 500000 here.
        f.coil.getEnergyStorage().receiveEnergy(fe, false);
    }

    /**
     * Calls the coil's logic directly with one tick since the last call. This bypasses the AE2
     * tick scheduler, so each call is exactly one processing step, and the returned modulation can
     * be asserted.
     */
    private static TickRateModulation tick(Fixture f) {
        return f.coil.getLogic().tickingRequest(f.coil.getMainNode().getNode(), 1);
    }

    private static void ticks(Fixture f, int count) {
        for (int i = 0; i < count; i++) tick(f);
    }

    /**
     * Uses only a placed coil, with no grid or energy cell, to check that automation and the menu
     * accept crystals into the fuel slot while the matrix slot stays closed to automation.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void nativeInputAutomationAndMenuAcceptTranscendent(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(4, 2, 4));
        TeslaCoilBlockEntity coil = place(h, pos);
        ItemStack offered = crystal(h, 3);

        // The simulated insert must report full acceptance while the slot stays empty, proving
        // simulation does not change the inventory.
        h.assertTrue(coil.getAutomationInventory().insertItem(0, offered, true).isEmpty()
                        && coil.getInventory().getStackInSlot(0).isEmpty(),
                "automation simulation accepts crystal without mutation");
        h.assertTrue(coil.getAutomationInventory().insertItem(0, offered, false).isEmpty()
                        && coil.getInventory().getStackInSlot(0).getCount() == 3,
                "native input handler actually accepts crystal");
        // A nonempty remainder means automation rejected the matrix, and an empty extraction means
        // fuel cannot be pulled back out of slot 0.
        h.assertTrue(!coil.getAutomationInventory().insertItem(1,
                        ModItems.LIGHTNING_COLLAPSE_MATRIX.toStack(), false).isEmpty()
                        && coil.getAutomationInventory().extractItem(0, 1, false).isEmpty(),
                "matrix remains manual-only and native automation cannot extract fuel");
        // The fuel slot is cleared so the menu checks start from an empty slot and the counts 2
        // and 3 are exact.
        coil.getInventory().setStackInSlot(0, ItemStack.EMPTY);

        // A random profile id gives each run a distinct fake player, and clearing its inventory
        // makes hotbar slot 0 hold only the two crystals set below.
        FakePlayer player = FakePlayerFactory.get(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "transcendent-tesla-menu"));
        player.getInventory().clearContent();
        player.setPos(pos.getCenter());
        // Builds the menu directly around the coil with an arbitrary container id and assigns it
        // to the player, as opening the screen would.
        TeslaCoilMenu menu = new TeslaCoilMenu(17, player.getInventory(), coil);
        player.containerMenu = menu;

        player.getInventory().setItem(0, crystal(h, 2));
        // The first hotbar slot in the menu maps to player inventory index 0, where the two
        // crystals were put.
        int hotbar = menu.getSlots(SlotSemantics.PLAYER_HOTBAR).getFirst().index;
        // The test assumes the menu's first slot is the coil's fuel slot; the later click on slot
        // 0 depends on the same mapping.
        h.assertTrue(menu.slots.getFirst().mayPlace(crystal(h, 1)),
                "native GUI fuel slot accepts crystal");
        // A shift-click from the hotbar must move both crystals into the fuel slot, leaving the
        // player's slot empty.
        menu.quickMoveStack(player, hotbar);
        h.assertTrue(coil.getInventory().getStackInSlot(0).getCount() == 2
                        && player.getInventory().getItem(0).isEmpty(),
                "native shift-click transfers real crystals from player inventory");

        // A left pickup click on slot 0 while carrying one crystal places it, taking the slot from
        // 2 to 3 and emptying the cursor.
        menu.setCarried(crystal(h, 1));
        menu.clicked(0, 0, ClickType.PICKUP, player);
        h.assertTrue(coil.getInventory().getStackInSlot(0).getCount() == 3
                        && menu.getCarried().isEmpty(),
                "native cursor click inserts crystal through the GUI backing inventory");
        h.succeed();
    }

    /**
     * Without a matrix in slot 1, five ticks must leave the FE buffer, the crystal and both
     * lightning counters exactly as prepared.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void missingCollapseMatrixNeverChargesOrConsumesCrystal(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, false);
            ticks(f, 5);
            h.assertTrue(f.coil.getEnergyStorage().getStoredEnergyLong() == 500_000L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.storage.extreme == 0L && f.storage.high == 0L
                            && !f.coil.hasLockedMode(),
                    "missing real collapse matrix prevents all crystal, FE and lightning transactions");
        });
    }

    /**
     * Uses setItemDirect to put a diamond in the matrix slot behind the inventory's checks; a
     * nonempty but wrong slot must not count as an installed matrix.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void nonMatrixItemLoadedIntoMatrixSlotCannotAuthorizeCrystalRecipe(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, false);
            // The storage setter deliberately enforces the locked matrix
            // invariant; tamper underneath it to cover corrupt/external slot
            // contents rather than using ordinary insertion semantics.
            f.coil.getInventory().setItemDirect(1, new ItemStack(Items.DIAMOND));
            ticks(f, 5);
            h.assertTrue(!f.coil.hasLockedMode()
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 500_000L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.storage.extreme == 0L,
                    "an arbitrary nonempty matrix slot cannot replace the installed collapse matrix");
        });
    }

    /**
     * 499999 FE covers four 100000-FE steps, 400000 in total, and leaves 99999, one short of the
     * fifth step. So five ticks record only four processing ticks, and nothing is committed.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void incompleteFePaymentPausesUntilExactRemainingEnergyArrives(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 499_999, true);
            ticks(f, 5);
            h.assertTrue(f.coil.getProcessingTicksSpent() == 4
                            && f.coil.getConsumedEnergy() == 400_000L
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 99_999L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.storage.extreme == 0L,
                    "499999 FE pays four 100000-FE steps but cannot emit lightning or consume crystal");
            // The one extra FE brings the buffer to exactly 100000, so the next tick pays the last
            // step, commits 64 EHV and consumes the crystal.
            f.coil.getEnergyStorage().receiveEnergy(1, false);
            tick(f);
            h.assertTrue(f.storage.extreme == 64L
                            && f.coil.getInventory().getStackInSlot(0).isEmpty()
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "one remaining FE completes the existing batch exactly once");
        });
    }

    /**
     * With two crystals and 500000 FE, four ticks charge 400000 FE of a 500000 total without
     * touching either crystal, and the fifth tick consumes one crystal and emits 64 EHV.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void fiveNativeTicksConsumeOneCrystalAnd500000FeFor64Ehv(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 2, 500_000, true);
            ticks(f, 4);
            h.assertTrue(f.coil.getProcessingTicksSpent() == 4
                            && f.coil.getConsumedEnergy() == 400_000L
                            && f.coil.getCurrentTotalEnergy() == 500_000L
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 100_000L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 2
                            && f.storage.extreme == 0L,
                    "four native processing ticks retain both crystals and produce no premature output");

            FakePlayer player = FakePlayerFactory.get(h.getLevel(),
                    new GameProfile(UUID.randomUUID(), "transcendent-tesla-progress"));
            // A menu is opened mid-batch to check what it reports: 0.8 progress is 400000 consumed
            // out of 500000 total.
            TeslaCoilMenu menu = new TeslaCoilMenu(18, player.getInventory(), f.coil);
            player.containerMenu = menu;
            // The menu's getters are read only after broadcastChanges, the server-side step that
            // updates the menu's tracked data.
            menu.broadcastChanges();
            h.assertTrue(menu.getTotalEnergy() == 500_000L
                            && menu.getConsumedEnergy() == 400_000L
                            && menu.getProgress() == 0.8d
                            && menu.isMatrixInstalled(),
                    "native menu reports the crystal recipe's actual FE cost and charged progress");

            // The fifth tick takes the last 100000 FE, leaving 0 stored, and must keep the matrix
            // in slot 1.
            tick(f);
            h.assertTrue(f.storage.extreme == 64L && f.storage.high == 0L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.coil.getInventory().getStackInSlot(1)
                            .is(ModItems.LIGHTNING_COLLAPSE_MATRIX.get())
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L
                            && !f.coil.hasLockedMode(),
                    "fifth native tick consumes one crystal and 500000 total FE for exactly 64 EHV, preserving matrix");
        });
    }

    /**
     * Switches the coil to EHV through cycleMode and expects the crystal recipe to still yield 64
     * EHV. The storage holds no HV from the start, so the result cannot depend on HV conversion
     * input.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void extremeSelectedModeUsesCrystalWithoutHighVoltageNetworkFuel(GameTestHelper h) {
        withCoil(h, f -> {
            // Exercise the native mode button rather than mutating its field.
            f.coil.cycleMode();
            h.assertTrue(f.coil.getSelectedMode() == TeslaCoilMode.EXTREME_HIGH_VOLTAGE,
                    "native mode switch chooses EHV");
            prepare(h, f, 1, 500_000, true);
            ticks(f, 5);
            h.assertTrue(f.storage.high == 0L && f.storage.extreme == 64L
                            && f.coil.getInventory().getStackInSlot(0).isEmpty(),
                    "crystal recipe emits 64 EHV in either mode without the ordinary HV conversion input");
        });
    }

    /**
     * A 32-matrix stack, written past the slot checks, must act as one installed gate. One crystal
     * and 500000 FE still give exactly 64 EHV, and the matrix count stays 32.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void legacyStackedMatricesDoNotMultiplyCrystalCostOrOutput(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 2, 500_000, false);
            f.coil.getInventory()
                    .setItemDirect(1, new ItemStack(ModItems.LIGHTNING_COLLAPSE_MATRIX.get(), 32));
            ticks(f, 5);
            h.assertTrue(f.storage.extreme == 64L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.coil.getInventory().getStackInSlot(1).getCount() == 32
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "legacy matrix stacks remain an installed gate for exactly one fixed crystal recipe");
        });
    }

    /**
     * With capacity 63 and 0 stored, the simulated insert accepts min(64, 63 − 0) = 63, fewer than
     * the 64 the batch would produce, so the coil must not start and must return SLOWER with every
     * resource untouched.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void outputBelow64CapacityPreventsStartingAndResumesWhenCapacityReturns(GameTestHelper h) {
        withCoil(h, f -> {
            f.storage.extremeCapacity = 63L;
            prepare(h, f, 1, 500_000, true);
            h.assertTrue(tick(f) == TickRateModulation.SLOWER && !f.coil.hasLockedMode()
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 500_000L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.storage.extreme == 0L,
                    "fewer than 64 output spaces retain all resources and keep native polling awake");

            // At capacity 64 the full output fits, so five ticks run the same untouched crystal
            // and FE to completion.
            f.storage.extremeCapacity = 64L;
            ticks(f, 5);
            h.assertTrue(f.storage.extreme == 64L && f.coil.getInventory().getStackInSlot(0).isEmpty(),
                    "capacity returning lets the same untouched input finish");
        });
    }

    /**
     * Capacity drops to 0 after four steps. The fifth step still finishes the charge, but max(0, 0
     * − 0) leaves no room, so the two later ticks must keep the crystal and must not charge FE
     * again.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void outputFillsDuringChargeRetainsCrystalAndDoesNotPayAgainOnRetry(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, true);
            ticks(f, 4);
            f.storage.extremeCapacity = 0L;
            ticks(f, 3);
            h.assertTrue(f.coil.isReadyToCommit() && f.coil.getConsumedEnergy() == 500_000L
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.storage.extreme == 0L,
                    "completed native charge waits for network without consuming input or repeating FE cost");
            // Restoring 64 capacity lets one tick commit the already-paid batch, with the FE
            // buffer still at 0.
            f.storage.extremeCapacity = 64L;
            tick(f);
            h.assertTrue(f.storage.extreme == 64L && f.coil.getInventory().getStackInSlot(0).isEmpty()
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "charged batch commits once after capacity returns without needing another FE payment");
        });
    }

    /**
     * With shortInsert set but extraction allowed, the 17 EHV the coil actually inserted must be
     * pulled back out, leaving 0 in storage and the batch and crystal intact for a later retry.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void shortActualNetworkInsertionRollsBackWithoutLosingFuelOrDuplicatingOutput(GameTestHelper h) {
        withCoil(h, f -> {
            f.storage.shortInsert = true;
            prepare(h, f, 1, 500_000, true);
            ticks(f, 5);
            h.assertTrue(f.coil.isReadyToCommit()
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.storage.extreme == 0L && f.coil.getConsumedEnergy() == 500_000L,
                    "short actual output insertion is undone, leaving the charged batch and crystal intact");

            // Without the cap, the retry must end at exactly 64 EHV, so none of the reversed 17 is
            // counted twice.
            f.storage.shortInsert = false;
            tick(f);
            h.assertTrue(f.storage.extreme == 64L
                            && f.coil.getInventory().getStackInSlot(0).isEmpty(),
                    "network retry produces only the promised 64 EHV without duplicated partial output");
        });
    }

    /**
     * When the partial 17 EHV cannot be extracted, the coil is expected to consume the crystal and
     * keep the batch outstanding. The test then checks that this debt survives save, a fresh load,
     * matrix removal and a final retry.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void insertionOnlyPartialOutputPersistsDebtAndConsumesOnlyOneCrystal(GameTestHelper h) {
        withCoil(h, f -> {
            f.storage.shortInsert = true;
            f.storage.refuseExtremeExtraction = true;
            prepare(h, f, 1, 500_000, true);
            ticks(f, 5);
            h.assertTrue(f.coil.isReadyToCommit() && f.storage.extreme == 17L
                            && f.coil.getInventory().getStackInSlot(0).isEmpty()
                            && f.coil.getConsumedEnergy() == 500_000L,
                    "irreversible partial output owns one paid crystal and retains the outstanding batch");

            CompoundTag saved = f.coil.saveWithoutMetadata(h.getLevel().registryAccess());
            // A separate entity, given the same position, state and level, loads the tag to show
            // the debt is rebuilt from NBT alone, with an empty input slot.
            TeslaCoilBlockEntity restored =
                    new TeslaCoilBlockEntity(f.coil.getBlockPos(), f.coil.getBlockState());
            restored.setLevel(h.getLevel());
            restored.loadTag(saved, h.getLevel().registryAccess());
            h.assertTrue(restored.isReadyToCommit()
                            && restored.hasLockedModeLocalPrerequisites()
                            && restored.getCurrentTotalEnergy() == 500_000L,
                    "a fresh loaded host remembers the paid input even though its input slot is empty");

            // The live coil reloads the same tag so the rest of the test continues from the
            // persisted state.
            f.coil.loadTag(saved, h.getLevel().registryAccess());
            // Matrix removal must pause, not erase, that persisted debt.
            f.coil.getInventory().setStackInSlot(1, ItemStack.EMPTY);
            // With the matrix gone, this tick must not insert anything, so the count stays at 17.
            tick(f);
            h.assertTrue(f.storage.extreme == 17L,
                    "outstanding partial output still requires the installed matrix");

            f.coil.getInventory().setStackInSlot(1, ModItems.LIGHTNING_COLLAPSE_MATRIX.toStack());
            f.storage.shortInsert = false;
            // Capacity 64 leaves 64 − 17 = 47 free, exactly the outstanding amount; the other
            // checks confirm no new crystal or FE is taken for it.
            f.storage.extremeCapacity = 64L;
            tick(f);
            h.assertTrue(f.storage.extreme == 64L && !f.coil.hasLockedMode()
                            && f.coil.getInventory().getStackInSlot(0).isEmpty()
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "after reload insertion-only retry delivers only the remaining 47 EHV without another crystal or FE");
        });
    }

    /**
     * During the short real insert, the callback puts two dust in the fuel slot. The 17 EHV is
     * then reversed, and the coil must keep its reserved crystal somewhere other than that slot,
     * through save and reload, and use it for the retry without touching the dust.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void replacedRefundSlotRetainsOwnedCrystalAcrossReloadAndRetry(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, true);
            f.storage.shortInsert = true;
            // The storage clears this hook before running it, so the dust is written only on the
            // first real insert.
            f.storage.onActualInsert = () -> f.coil.getInventory().setStackInSlot(0,
                    new ItemStack(ModItems.OVERLOAD_CRYSTAL_DUST.get(), 2));
            ticks(f, 5);
            h.assertTrue(f.storage.extreme == 0L && f.coil.isReadyToCommit()
                            && f.coil.hasLockedModeLocalPrerequisites()
                            && f.coil.getInventory().getStackInSlot(0)
                            .is(ModItems.OVERLOAD_CRYSTAL_DUST.get()),
                    "reversed output retains the owned crystal when a callback replaces its refund destination");

            CompoundTag saved = f.coil.saveWithoutMetadata(h.getLevel().registryAccess());
            f.coil.loadTag(saved, h.getLevel().registryAccess());
            f.storage.shortInsert = false;
            // The retry must deliver all 64 EHV while the two dust and the empty FE buffer stay as
            // they are.
            tick(f);
            h.assertTrue(f.storage.extreme == 64L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 2
                            && f.coil.getInventory().getStackInSlot(0)
                            .is(ModItems.OVERLOAD_CRYSTAL_DUST.get())
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "reserved crystal survives reload and funds retry without consuming replacement dust");
        });
    }

    /**
     * Same setup as the test above, but the block is destroyed with drops after the reversed
     * insert. Exactly one crystal must drop, the one held outside the dust-filled slot.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void destroyingBatchReturnsUndeliveredReservedCrystalOnce(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, true);
            f.storage.shortInsert = true;
            f.storage.onActualInsert = () -> f.coil.getInventory().setStackInSlot(0,
                    new ItemStack(ModItems.OVERLOAD_CRYSTAL_DUST.get(), 2));
            ticks(f, 5);
            h.getLevel().destroyBlock(f.coil.getBlockPos(), true);
            h.assertTrue(f.storage.extreme == 0L
                            && droppedCrystals(h, f.coil.getBlockPos()) == 1,
                    "normal native block drops return the one undelivered crystal held outside the replaced input slot");
        });
    }

    /**
     * Both callbacks try to commit from inside the storage calls made during a commit, and each
     * rejected attempt adds to the counter. Two rejections, with one crystal and 500000 FE spent
     * for 64 EHV, show neither probe nor write can start a second commit.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void simulationAndActualCommitCallbacksCannotReenterChargedBatch(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 2, 500_000, true);
            // A one-element array gives the lambdas a counter they can change while the variable
            // stays effectively final.
            int[] rejected = new int[1];
            // The simulation hook does nothing until the batch is ready, then clears itself, so it
            // tries to re-enter only once.
            f.storage.onSimulation = () -> {
                if (!f.coil.isReadyToCommit()) return;
                f.storage.onSimulation = null;
                if (!f.coil.commitLockedMode()) rejected[0]++;
            };
            f.storage.onActualInsert = () -> {
                if (!f.coil.commitLockedMode()) rejected[0]++;
            };

            ticks(f, 5);
            h.assertTrue(rejected[0] == 2 && f.storage.extreme == 64L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 1
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "both capacity-probe and actual-write callbacks reject reentry, preserving exactly one paid batch");
        });
    }

    /**
     * The block is destroyed from inside the capacity probe. Afterwards the removed entity must
     * refuse to commit, insert no EHV, and the one unconsumed crystal must drop.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void simulationRemovingCoilCannotCommitThroughDetachedTile(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, true);
            f.storage.onSimulation = () -> {
                if (!f.coil.isReadyToCommit()) return;
                f.storage.onSimulation = null;
                h.getLevel().destroyBlock(f.coil.getBlockPos(), true);
            };

            ticks(f, 5);
            h.assertTrue(f.coil.isRemoved() && f.storage.extreme == 0L
                            && !f.coil.commitLockedMode()
                            && droppedCrystals(h, f.coil.getBlockPos()) == 1,
                    "a capacity-probe removal cannot extract fuel or emit output from the detached native host");
        });
    }

    /**
     * The block is destroyed during the real short insert, after 17 EHV have landed. The expected
     * result keeps those 17 in storage and drops no crystal, since that crystal already paid for
     * delivered output.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void actualInsertionRemovingCoilNeverRefundsAlreadyDeliveredCrystal(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, true);
            f.storage.shortInsert = true;
            f.storage.onActualInsert = () -> h.getLevel().destroyBlock(f.coil.getBlockPos(), true);

            ticks(f, 5);
            h.assertTrue(f.coil.isRemoved() && f.storage.extreme == 17L
                            && !f.coil.commitLockedMode()
                            && droppedCrystals(h, f.coil.getBlockPos()) == 0,
                    "actual insertion removal leaves the paid partial output without refunding or retrying its crystal");
        });
    }

    /**
     * Sums the stack counts of crystal item entities in the coil's block box grown by 2 blocks on
     * every side. Any crystal entity in that area is counted, whatever dropped it.
     */
    private static int droppedCrystals(GameTestHelper h, BlockPos pos) {
        Item item = crystal(h, 1).getItem();
        return h.getLevel().getEntitiesOfClass(
                        ItemEntity.class,
                        new AABB(pos).inflate(2.0)).stream()
                .filter(entity -> entity.getItem().is(item))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
    }

    /**
     * Two steps charge 200000 FE, leaving 300000 stored. With the matrix removed, four more ticks
     * must change nothing, and after restoring it three ticks pay steps three to five and commit.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void removingMatrixDuringChargePausesAndRestoringItResumesSameBatch(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, true);
            ticks(f, 2);
            f.coil.getInventory().setStackInSlot(1, ItemStack.EMPTY);
            ticks(f, 4);
            h.assertTrue(f.coil.getProcessingTicksSpent() == 2
                            && f.coil.getConsumedEnergy() == 200_000L
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 300_000L
                            && f.storage.extreme == 0L,
                    "matrix remains mandatory throughout the charged batch");
            f.coil.getInventory().setStackInSlot(1, ModItems.LIGHTNING_COLLAPSE_MATRIX.toStack());
            ticks(f, 3);
            h.assertTrue(f.storage.extreme == 64L
                            && f.coil.getInventory().getStackInSlot(0).isEmpty(),
                    "restoring the matrix resumes the remaining three native steps");
        });
    }

    /**
     * After four paid steps, the crystal is replaced by two dust before saving. Both a fresh
     * entity and the reloaded coil must keep the crystal recipe, refuse to count the dust, and
     * finish only once a crystal is back.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void chargedCrystalBatchSurvivesSaveAndRejectsReplacementDust(GameTestHelper h) {
        withCoil(h, f -> {
            prepare(h, f, 1, 500_000, true);
            ticks(f, 4);
            // Remove the original crystal after its native payment and before
            // the fifth step.  The persisted batch, not the current item, owns
            // the 400000-FE prepayment.
            f.coil.getInventory().setStackInSlot(0,
                    new ItemStack(ModItems.OVERLOAD_CRYSTAL_DUST.get(), 2));
            CompoundTag saved = f.coil.saveWithoutMetadata(h.getLevel().registryAccess());
            TeslaCoilBlockEntity restored =
                    new TeslaCoilBlockEntity(f.coil.getBlockPos(), f.coil.getBlockState());
            restored.setLevel(h.getLevel());
            restored.loadTag(saved, h.getLevel().registryAccess());
            // hasLockedMode true with local prerequisites false means the batch survived the load
            // but the dust in the slot does not satisfy it.
            h.assertTrue(restored.hasLockedMode() && restored.getCurrentTotalEnergy() == 500_000L
                            && restored.getConsumedEnergy() == 400_000L
                            && !restored.hasLockedModeLocalPrerequisites(),
                    "saved crystal batch keeps its recipe and rejects dust substituted before reload");

            f.coil.loadTag(saved, h.getLevel().registryAccess());
            // This tick must not pay a step: consumed FE stays at 400000 and the dust is left
            // untouched.
            tick(f);
            h.assertTrue(f.coil.getConsumedEnergy() == 400_000L && f.storage.extreme == 0L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 2,
                    "reload cannot reinterpret the charged crystal batch as a dust recipe");

            // Once a crystal is back, one tick pays the remaining 100000 FE, leaving 0 stored, and
            // delivers 64 EHV.
            f.coil.getInventory().setStackInSlot(0, crystal(h, 1));
            tick(f);
            h.assertTrue(f.storage.extreme == 64L
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "restoring crystal after reload completes only the remaining native charge step");
        });
    }

    /**
     * Checks the ordinary recipes next to the crystal one. Two dust with 25000 FE make one HV;
     * then, in EHV mode with a matrix, eight HV with 500000 FE make one EHV. The fuel slot is
     * empty by then, so the crystal recipe cannot take part.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void originalDustAndHighVoltageConversionKeepTheirNativeCostsAndOutput(GameTestHelper h) {
        withCoil(h, f -> {
            f.coil.getInventory().setStackInSlot(0,
                    new ItemStack(ModItems.OVERLOAD_CRYSTAL_DUST.get(), 2));
            f.coil.getEnergyStorage().receiveEnergy(25_000, false);
            ticks(f, 5);
            h.assertTrue(f.storage.high == 1L && f.storage.extreme == 0L
                            && f.coil.getInventory().getStackInSlot(0).isEmpty()
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "ordinary dust still consumes two dust and 25000 FE to create one HV");

            // HV is set directly to the eight units the conversion needs, replacing the one unit
            // just produced.
            f.storage.high = 8L;
            f.coil.cycleMode();
            f.coil.getInventory().setStackInSlot(1, ModItems.LIGHTNING_COLLAPSE_MATRIX.toStack());
            f.coil.getEnergyStorage().receiveEnergy(500_000, false);
            ticks(f, 5);
            h.assertTrue(f.storage.high == 0L && f.storage.extreme == 1L
                            && f.coil.getEnergyStorage().getStoredEnergyLong() == 0L,
                    "ordinary EHV conversion still consumes eight HV and 500000 FE to create one EHV");
        });
    }

    /**
     * A dust batch paying 25000 FE in five steps has consumed 20000 after four. Swapping in
     * crystals and a matrix must stall it, and restoring dust must let it finish as the original
     * dust recipe.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 80)
    public static void originalDustBatchCannotConsumeCrystalSubstitutedDuringCharge(GameTestHelper h) {
        withCoil(h, f -> {
            f.coil.getInventory().setStackInSlot(0,
                    new ItemStack(ModItems.OVERLOAD_CRYSTAL_DUST.get(), 2));
            f.coil.getEnergyStorage().receiveEnergy(25_000, false);
            ticks(f, 4);
            f.coil.getInventory().setStackInSlot(0, crystal(h, 2));
            f.coil.getInventory().setStackInSlot(1, ModItems.LIGHTNING_COLLAPSE_MATRIX.toStack());
            tick(f);
            // Consumed FE staying at 20000 with the 25000 total shows the stalled tick paid
            // nothing and kept the dust recipe's cost.
            h.assertTrue(f.coil.getConsumedEnergy() == 20_000L
                            && f.coil.getCurrentTotalEnergy() == 25_000L
                            && f.coil.getInventory().getStackInSlot(0).getCount() == 2
                            && f.storage.high == 0L && f.storage.extreme == 0L,
                    "inventory acceptance never lets an already-locked ordinary dust batch burn crystals");

            f.coil.getInventory().setStackInSlot(0,
                    new ItemStack(ModItems.OVERLOAD_CRYSTAL_DUST.get(), 2));
            tick(f);
            h.assertTrue(f.storage.high == 1L && f.storage.extreme == 0L,
                    "restoring native dust resumes its original batch without reinterpreting it");
        });
    }

    /** Real AE2 storage with deterministic insertion/extraction callbacks. */
    private static final class LightningStorage implements MEStorage {
        /**
         * HV units held by this endpoint; inserts add to it with no limit, and extraction takes
         * from it.
         */
        long high;
        /**
         * EHV units currently held, the value most tests compare against 0, 17 or 64.
         */
        long extreme;
        /**
         * Upper bound on EHV stored in total, used by both simulated and real inserts; it does not
         * limit HV.
         */
        long extremeCapacity = 1024L;
        /**
         * When set, real EHV inserts accept at most 17 units, while simulated inserts still report
         * full room, so the coil sees a probe succeed and the real write fall short.
         */
        boolean shortInsert;
        /**
         * When set, all EHV extraction returns 0, so units already inserted cannot be reversed.
         */
        boolean refuseExtremeExtraction;
        /// Test-only callback for proving the real AE2 action boundaries cannot
        /// reenter Tesla and thereby charge or commit one crystal batch twice.
        Runnable onSimulation;
        /// One-shot test hook invoked after an actual insertion has mutated the
        /// endpoint but before Tesla records its output progress.
        Runnable onActualInsert;

        @Override
        public Component getDescription() {
            return Component.literal("Tesla output backpressure fixture");
        }

        /**
         * Only positive counts are reported, so an empty counter lists neither key.
         */
        @Override
        public void getAvailableStacks(KeyCounter out) {
            if (high > 0) out.add(LightningKey.HIGH_VOLTAGE, high);
            if (extreme > 0) out.add(LightningKey.EXTREME_HIGH_VOLTAGE, extreme);
        }

        /**
         * HV inserts are always fully accepted, and any key other than HV or EHV is refused with
         * 0. EHV acceptance is the free room left under extremeCapacity, cut to 17 on real inserts
         * when shortInsert is set.
         */
        @Override
        public long insert(AEKey key, long amount, Actionable action, IActionSource source) {
            if (LightningKey.HIGH_VOLTAGE.equals(key)) {
                if (action == Actionable.MODULATE) high += amount;
                return amount;
            }
            if (!LightningKey.EXTREME_HIGH_VOLTAGE.equals(key)) return 0;
            // The simulation hook runs on every simulated EHV insert while it is set, before room
            // is computed; the tests clear it themselves after one use.
            if (action == Actionable.SIMULATE && onSimulation != null) onSimulation.run();
            // Example: with capacity 1024, 17 stored and 64 requested, min(64, 1007) = 64; with
            // capacity 63 and 0 stored, 63. The max keeps the result at 0 when stored already
            // exceeds capacity.
            long accepted = Math.min(amount, Math.max(0L, extremeCapacity - extreme));
            if (action == Actionable.MODULATE) {
                if (shortInsert) accepted = Math.min(accepted, 17L);
                extreme += accepted;
                // The hook is cleared before it runs, so a callback that leads back into insert
                // cannot trigger itself again.
                if (onActualInsert != null) {
                    Runnable callback = onActualInsert;
                    onActualInsert = null;
                    callback.run();
                }
            }
            return accepted;
        }

        /**
         * Both keys are limited by what is held, and simulated extraction reports the amount
         * without changing counts. EHV extraction returns 0 whenever refuseExtremeExtraction is
         * set, and other keys always return 0.
         */
        @Override
        public long extract(AEKey key, long amount, Actionable action, IActionSource source) {
            if (LightningKey.HIGH_VOLTAGE.equals(key)) {
                long taken = Math.min(amount, high);
                if (action == Actionable.MODULATE) high -= taken;
                return taken;
            }
            if (!LightningKey.EXTREME_HIGH_VOLTAGE.equals(key)) return 0;
            if (refuseExtremeExtraction) return 0;
            long taken = Math.min(amount, extreme);
            if (action == Actionable.MODULATE) extreme -= taken;
            return taken;
        }
    }
}

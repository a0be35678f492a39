/*
 * Game tests that check this mod's use of the lightning-collector API: capture results, storage
 * refunds, saved refund debt, cultivation listeners, workbench devices, adapter choice and crystal
 * registration. Most tests build a fixture at (5,3,5) with a creative energy cell below and an AE
 * drive to the north, then wait until tick 40 so the grid can form before acting. Listeners go on
 * the global NeoForge bus and are unregistered in `finally`, so a failed assertion cannot leave
 * them to affect later tests. The workbench test relies on `setupProbe` having registered its
 * stick device during common setup.
 */
package dev.miveza.gametest;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.StorageCells;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;

import com.moakiee.ae2lt.api.event.LightningCollectedEvent;
import com.moakiee.ae2lt.blockentity.LightningCollectorBlockEntity;
import com.moakiee.ae2lt.blockentity.OverloadDeviceWorkbenchBlockEntity;
import com.moakiee.ae2lt.blockentity.workbench.DeviceWorkbenchAdapters;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.api.SimulationEvents;
import dev.miveza.compat.LightningNetwork;
import dev.miveza.machine.SimulationChamberBlockEntity;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests use the plain "empty" template because the template prefix is turned off. Subscribing on
 * the mod bus is what delivers `FMLCommonSetupEvent` to `setupProbe`.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
@EventBusSubscriber(modid = "overload_sim", bus = EventBusSubscriber.Bus.MOD)
public final class UpstreamApiGameTests {
    /**
     * Builds a collector with powered storage and returns it before its grid exists, which is why
     * callers wait until tick 40 before using it. The drive's cell is pre-filled with `initial`
     * high-voltage units, and slot 0 holds a bound iron crystal.
     */
    private static LightningCollectorBlockEntity collector(GameTestHelper h, long initial) {
        var pos = new BlockPos(5, 3, 5);
        h.setBlock(pos, ModBlocks.LIGHTNING_COLLECTOR.get());
        h.setBlock(pos.below(), AEBlocks.CREATIVE_ENERGY_CELL.block());
        h.setBlock(pos.north(), AEBlocks.DRIVE.block());
        var storageCell = new ItemStack(ModItems.BULK_LIGHTNING_STORAGE_COMPONENT.get());
        var cell = StorageCells.getCellInventory(storageCell, null);
        // With zero, the cell goes into the drive empty.
        if (initial > 0) {
            cell.insert(LightningKey.HIGH_VOLTAGE, initial, Actionable.MODULATE, IActionSource.empty());
        }
        // Writes the inserted amount onto the stack before the stack is placed in the drive, so
        // the drive mounts the filled contents.
        cell.persist();
        ((DriveBlockEntity) h.getBlockEntity(pos.north())).getInternalInventory().setItemDirect(0, storageCell);

        // The cast holds only because the collector block was placed at `pos` above.
        var collector = (LightningCollectorBlockEntity) h.getBlockEntity(pos);
        collector.getInventory().setStackInSlot(0, CrystalDataAccess.bound(new CrystalData(
            ModContent.id("iron"), Optional.empty(), 0, 1)));
        return collector;
    }

    /** Partial success reports actual acceptance; completion sees the inserted item. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void partialCaptureCultivatesOnceAndCompletionSeesInstalledResult(GameTestHelper h) {
        // The test assumes the cell holds at most Long.MAX_VALUE units, leaving exactly one unit
        // of room, so a capture can only partly fit.
        var collector = collector(h, Long.MAX_VALUE - 1);
        h.runAtTickTime(40L, () -> {
            // A one-element array lets the lambda increment a counter, since captured locals must
            // be effectively final.
            var count = new int[] {0};
            Consumer<SimulationEvents.Completed> listener = e -> {
                // The bus is global, so only this test's level and collector position count.
                if (e.level == h.getLevel() && e.position.equals(collector.getBlockPos())) {
                    // Reading the installed crystal inside the listener proves the event fires
                    // after the slot already holds the new crystal, not before.
                    h.assertTrue(CrystalDataAccess.read(collector.getInstalledCrystal()).orElseThrow().equals(e.data), "completion fires after actual crystal replacement");
                    count[0]++;
                }
            };
            NeoForge.EVENT_BUS.addListener(listener);
            try {
                h.assertTrue(collector.captureLightning(false), "one remaining storage unit permits partial capture");
                h.assertTrue(CrystalDataAccess.read(collector.getInstalledCrystal()).orElseThrow().strikes() == 1,
                    "partial success cultivates exactly one strike");
                // After one successful capture the cooldown must reject a second immediate
                // capture, and the listener must have fired exactly once.
                h.assertTrue(count[0] == 1 && !collector.captureLightning(false), "one completion and cooldown blocks duplicate capture");
            } finally {
                NeoForge.EVENT_BUS.unregister(listener);
            }
            h.succeed();
        });
    }

    /** Zero actual acceptance is not treated as a successful cultivation. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void fullCollectorStorageCannotCultivate(GameTestHelper h) {
        // A completely full cell means the capture is accepted for zero units.
        var collector = collector(h, Long.MAX_VALUE);
        h.runAtTickTime(40L, () -> {
            // The snapshot is copied so an in-place change to the installed stack would still show
            // up in `ItemStack.matches`.
            var before = collector.getInstalledCrystal().copy();
            h.assertTrue(!collector.captureLightning(false) && ItemStack.matches(before, collector.getInstalledCrystal()),
                "zero actual insertion must not cultivate");
            h.succeed();
        });
    }

    /** A canceled capture has no mutation and no cultivation. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void canceledCaptureCannotCultivate(GameTestHelper h) {
        // The storage starts empty, so a failed capture can only come from the cancellation.
        var collector = collector(h, 0L);
        h.runAtTickTime(40L, () -> {
            var before = collector.getInstalledCrystal().copy();
            Consumer<LightningCollectedEvent> cancel = e -> {
                // Cancels events for this collector only, leaving other collectors untouched.
                if (e.getCollectorPos().equals(collector.getBlockPos())) e.setCanceled(true);
            };
            NeoForge.EVENT_BUS.addListener(cancel);
            try {
                h.assertTrue(!collector.captureLightning(false) && ItemStack.matches(before, collector.getInstalledCrystal()),
                    "canceled capture neither inserts nor cultivates");
            } finally {
                NeoForge.EVENT_BUS.unregister(cancel);
            }
            h.succeed();
        });
    }

    /** Refunds into an unpowered grid report zero acceptance and succeed once power returns. */
    @GameTest(template = "empty", timeoutTicks = 220)
    public static void unavailableStorageReportsActualRefundAndRetriesAfterPowerReturns(GameTestHelper h) {
        // The refund and extract calls below take the host plus an amount. Going by the assertion
        // messages, refund's flag picks the extra-high-voltage tier, while extract's flag means
        // simulate.
        var collector = collector(h, 0L);
        h.runAtTickTime(40L, () -> {
            // Removing the energy cell keeps the grid but leaves it unpowered.
            var cellPos = collector.getBlockPos().below();
            h.getLevel().setBlockAndUpdate(cellPos, Blocks.AIR.defaultBlockState());
            // The 20-tick wait gives the grid time to see the power loss and unmount the drive.
            h.runAfterDelay(20L, () -> {
                h.assertTrue(collector.getMainNode().getGrid() != null && !collector.getMainNode().isActive(),
                    "retained storage grid is inactive");
                // While the node is inactive, both tiers must report zero accepted, so a caller
                // never counts lightning as returned when it went nowhere.
                h.assertTrue(LightningNetwork.refund(collector, 7L, false) == 0L,
                    "unpowered drive is unmounted: no accepted HV may be claimed");
                h.assertTrue(LightningNetwork.refund(collector, 9L, true) == 0L,
                    "unavailable EHV refund also reports zero actual acceptance");
                h.assertTrue(LightningNetwork.extract(collector, 7L, false) == 0L,
                    "ordinary resource payment still requires active node");
                // Restoring the creative cell repowers the same grid.
                h.getLevel().setBlockAndUpdate(cellPos, ((Block) AEBlocks.CREATIVE_ENERGY_CELL.block()).defaultBlockState());
                // The 80-tick wait lets the node become active and the drive remount its cell.
                h.runAfterDelay(80L, () -> {
                    long hv = LightningNetwork.refund(collector, 7L, false);
                    long ehv = LightningNetwork.refund(collector, 9L, true);
                    var drive = (DriveBlockEntity) h.getLevel().getBlockEntity(collector.getBlockPos().north());
                    var probe = StorageCells.getCellInventory(drive.getInternalInventory().getStackInSlot(0), null);
                    // Probes the cell directly with SIMULATE, so the diagnostic message can show
                    // free capacity without changing the stored amount.
                    long direct = probe.insert(LightningKey.HIGH_VOLTAGE, 7L, Actionable.SIMULATE, IActionSource.empty());
                    // The message carries node, drive and grid state, so a timing failure can be
                    // told apart from a wrong refund amount.
                    h.assertTrue(hv == 7L && ehv == 9L, "refund readiness hv=" + hv + " ehv=" + ehv
                        + " hostActive=" + collector.getMainNode().isActive()
                        + " driveActive=" + drive.getMainNode().isActive()
                        + " sameGrid=" + (collector.getMainNode().getGrid() == drive.getMainNode().getGrid())
                        + " directCellCapacity=" + direct);
                    // The simulated extract must not debit, so the real extract of 7 that follows
                    // still succeeds.
                    h.assertTrue(LightningNetwork.extract(collector, 7L, true) == 7L, "simulation sees refunded HV after power returns");
                    // 9 units were refunded at the other tier, yet the extra 1 unit of HV must
                    // fail: tiers are not interchangeable.
                    h.assertTrue(LightningNetwork.extract(collector, 7L, false) == 7L
                        && LightningNetwork.extract(collector, 1L, false) == 0L,
                        "simulation did not debit and EHV cannot cover HV deficit");
                    h.succeed();
                });
            });
        });
    }

    /** Return success exactly debits the durable debt; reload creates no second debt. */
    @GameTest(template = "empty", timeoutTicks = 220)
    public static void unpaidRefundSurvivesSaveAndRetriesExactlyOnce(GameTestHelper h) {
        // Same layout as `collector`, but with a simulation chamber and an empty storage component
        // that is not pre-filled.
        var pos = new BlockPos(5, 3, 5);
        h.setBlock(pos, ModContent.CHAMBER.get());
        h.setBlock(pos.below(), AEBlocks.CREATIVE_ENERGY_CELL.block());
        h.setBlock(pos.north(), AEBlocks.DRIVE.block());
        var drive = (DriveBlockEntity) h.getBlockEntity(pos.north());
        drive.getInternalInventory().setItemDirect(0, new ItemStack(ModItems.BULK_LIGHTNING_STORAGE_COMPONENT.get()));
        var machine = (SimulationChamberBlockEntity) h.getBlockEntity(pos);
        h.runAtTickTime(40L, () -> {
            // Removes power so the drive unmounts before the debt is injected.
            h.getLevel().setBlockAndUpdate(machine.getBlockPos().below(), Blocks.AIR.defaultBlockState());
            h.runAfterDelay(20L, () -> {
                // Inject a saved refund debt while the drive is unpowered.
                var saved = machine.saveWithoutMetadata(h.getLevel().registryAccess());
                saved.putLong("LightningRefund", 7L);
                saved.putString("LightningRefundTier", "hv");
                machine.loadTag(saved, h.getLevel().registryAccess());
                // One tick while unpowered tries the return, which must fail and leave all 7 owed
                // rather than part of it.
                machine.tick(); // still disk-off: the complete debt is kept
                var pending = machine.saveWithoutMetadata(h.getLevel().registryAccess());
                h.assertTrue(pending.getLong("LightningRefund") == 7L,
                    "failed offline return preserves full durable debt");
                // Reloading the saved tag mimics a chunk reload; the debt must stay at 7, not
                // become a second copy.
                machine.loadTag(pending, h.getLevel().registryAccess());

                h.getLevel().setBlockAndUpdate(machine.getBlockPos().below(),
                    ((Block) AEBlocks.CREATIVE_ENERGY_CELL.block()).defaultBlockState());
                h.runAfterDelay(80L, () -> {
                    // After power returns, the chamber's own ticking should have paid the debt,
                    // and the saved value must read 0.
                    h.assertTrue(machine.saveWithoutMetadata(h.getLevel().registryAccess()).getLong("LightningRefund") == 0L,
                        "restored debt readiness: debt="
                        + machine.saveWithoutMetadata(h.getLevel().registryAccess()).getLong("LightningRefund")
                        + " hostActive=" + machine.getMainNode().isActive()
                        + " driveActive=" + drive.getMainNode().isActive());
                    // A simulated extract of Long.MAX_VALUE reports what the grid holds: exactly 7
                    // means the debt was paid once, not twice. Being simulated, it leaves the 7 in
                    // place for the next check.
                    h.assertTrue(LightningNetwork.extract(machine, Long.MAX_VALUE, true) == 7L,
                        "saved offline refund is returned exactly once");
                    // Extra ticks with the debt cleared must not return lightning again.
                    machine.tick(); machine.tick();
                    h.assertTrue(LightningNetwork.extract(machine, Long.MAX_VALUE, true) == 7L,
                        "repeated updates cannot duplicate already returned lightning");
                    h.succeed();
                });
            });
        });
    }

    /** A crystal swapped in by a cultivation listener is not overwritten afterwards. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cultivationListenerReplacementIsNeverOverwritten(GameTestHelper h) {
        var collector = collector(h, 0L);
        h.runAtTickTime(40L, () -> {
            // A perfect gold crystal differs from the fixture's bound iron one, so a later
            // overwrite would be visible.
            var replacement = CrystalDataAccess.perfect(new CrystalData(ModContent.id("gold"), Optional.empty(), 0, 1));
            Consumer<SimulationEvents.BeforeCultivation> swap = e -> {
                if (e.level == h.getLevel() && e.position.equals(collector.getBlockPos())) {
                    // Swaps the crystal during the before-cultivation event. The capture must
                    // still commit without writing its own result over this stack.
                    collector.getInventory().setStackInSlot(0, replacement);
                }
            };
            NeoForge.EVENT_BUS.addListener(swap);
            try {
                h.assertTrue(collector.captureLightning(false), "capture still commits");
                h.assertTrue(ItemStack.matches(collector.getInstalledCrystal(), replacement),
                    "listener replacement must survive callback return");
            } finally {
                NeoForge.EVENT_BUS.unregister(swap);
            }
            h.succeed();
        });
    }

    // Registers the stick as a workbench device through the upstream API, looked up
    // reflectively; its server tick renames the stack so the test below can observe it.
    @SubscribeEvent
    public static void setupProbe(FMLCommonSetupEvent event) {
        // The probe is registered only when game tests are enabled and the namespace property is
        // unset (all namespaces) or lists "overload_sim", so a normal run never turns the stick
        // into a workbench device.
        if (!GameTestFixtures.enabled()) return;
        // Registration is deferred with `enqueueWork` to run on the main thread after parallel
        // setup.
        event.enqueueWork(() -> {
            // Without the device API, nothing is registered, and tests depending on the probe pass
            // early.
            if (!hasApi()) return;
            try {
                // The API types are looked up reflectively, so this class still loads when the API
                // is absent.
                var contract = Class.forName("com.moakiee.ae2lt.api.device.WorkbenchDevice");
                // A dynamic proxy implements the device interface with inert answers: no core, no
                // modules, nothing installable, zero energy.
                var probe = Proxy.newProxyInstance(contract.getClassLoader(), new Class<?>[] { contract }, (p, method, args) -> switch (method.getName()) {
                    case "core", "uninstallOne", "uninstallAll" -> ItemStack.EMPTY;
                    case "modules" -> List.of();
                    case "hasCoreSlot", "canPlaceCore", "mayRemoveCore", "canInstallOne", "installOne" -> false;
                    case "moduleId" -> "";
                    case "maxInstallAmount" -> 0;
                    case "storedEnergy", "energyCapacity" -> 0L;
                    // `args[0]` is the ticked stack. Renaming it leaves a mark the workbench test
                    // can read, and the result returned is true.
                    case "serverTick" -> { ((ItemStack) args[0]).set(DataComponents.CUSTOM_NAME, Component.literal("native API tick")); yield true; }
                    // Any method not listed returns null.
                    default -> null;
                });
                // Registers the proxy for `minecraft:stick` through the static `register` method,
                // so the first `invoke` argument is null.
                Class.forName("com.moakiee.ae2lt.api.device.DeviceWorkbenchApi")
                    .getMethod("register", ResourceLocation.class, contract)
                    .invoke(null, ResourceLocation.parse("minecraft:stick"), probe);
            } catch (ReflectiveOperationException err) {
                // Rethrown unchecked, so a broken API signature fails setup visibly instead of
                // silently skipping the probe.
                throw new RuntimeException(err);
            }
        });
    }

    /** The upstream-owned workbench ticks through its registry, not a replacement owner. */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void ordinaryRegisteredDeviceKeepsItsNativeTick(GameTestHelper h) {
        // Without the API no probe exists, so the test passes without checking anything.
        if (!hasApi()) { h.succeed(); return; }
        var pos = new BlockPos(5, 3, 5);
        h.setBlock(pos, ModBlocks.OVERLOAD_DEVICE_WORKBENCH.get());
        h.setBlock(pos.below(), AEBlocks.CREATIVE_ENERGY_CELL.block());
        var bench = (OverloadDeviceWorkbenchBlockEntity) h.getBlockEntity(pos);
        var stick = new ItemStack(Items.STICK);
        // The assertion reads the local `stick`, so it passes only if the workbench ticks this
        // very stack instance in slot 0.
        bench.getDeviceInventory().setItemDirect(0, stick);
        h.runAtTickTime(40L, () -> {
            // The name can only be "native API tick" if the workbench's own registry ran the
            // proxy's `serverTick`.
            h.assertTrue(stick.getHoverName().getString().equals("native API tick"), "addon must not replace the upstream workbench ticker; other registered devices still tick");
            h.succeed();
        });
    }

    /**
     * Detects the API by whether its class can be loaded; other tests use this to choose what to
     * expect.
     */
    private static boolean hasApi() {
        try { Class.forName("com.moakiee.ae2lt.api.device.DeviceWorkbenchApi"); return true; }
        catch (ClassNotFoundException e) { return false; }
    }

    @GameTest(template = "empty")
    public static void coilUsesPublicAdapterOnlyWhenAvailable(GameTestHelper h) {
        // `orElseThrow` fails the test if the coil has no adapter at all.
        var adapter = DeviceWorkbenchAdapters.get(new ItemStack(ModContent.COIL.get())).orElseThrow();
        // Compares class names rather than types, so neither adapter class has to be loadable for
        // the comparison to compile.
        h.assertTrue(adapter.getClass().getName().equals(hasApi()
            ? "com.moakiee.ae2lt.blockentity.workbench.AddonWorkbenchAdapter"
            : "dev.miveza.compat.CoilWorkbenchAdapter"),
            "exactly one adapter path: new API when present, legacy otherwise; actual="
            + adapter.getClass().getName());
        h.succeed();
    }

    /** Every simulation crystal is a registered upstream crystal item. */
    @GameTest(template = "empty")
    public static void allSimulationCrystalsUseRegisteredBehavior(GameTestHelper h) {
        // The crystal-lookup API sits in the same optional package, so the test passes without
        // checking when it is absent.
        if (!hasApi()) { h.succeed(); return; }
        try {
            // `find` is static and invoked with a null receiver; a non-null result means the item
            // is registered as a crystal.
            var find = Class.forName("com.moakiee.ae2lt.api.lightning.collector.CollectorCrystalApi")
                .getMethod("find", ItemStack.class);
            // Checks all three simulation crystal items: blank, bound and perfect.
            for (var item : List.of(ModContent.BLANK.get(), ModContent.BOUND.get(), ModContent.PERFECT.get())) {
                h.assertTrue(find.invoke(null, new ItemStack(item)) != null,
                    "simulation crystal registered via upstream API: " + item);
            }
            // Negative control: an ordinary item is not treated as a crystal.
            h.assertTrue(find.invoke(null, new ItemStack(Items.DIAMOND)) == null,
                "ordinary items keep upstream admission behavior");
        } catch (ReflectiveOperationException err) {
            // Reflection failures become unchecked, so a changed API signature fails the test
            // instead of passing.
            throw new RuntimeException(err);
        }
        h.succeed();
    }
}

/*
 * GameTests that drive the output interface block entity end to end and check what it hands out,
 * keeps, or refuses. Most tests place a host with place, give it power with connect, and then, at
 * tick 80, mount an in-memory NetworkStorage into the host's grid. They call tick directly,
 * switching export mode to AUTO and back to OFF around the call, so a known number of export
 * passes run. Destinations are vanilla chests, AE drives, or handler objects that withCapability
 * serves at a stone block by swapping the capability's provider list through reflection and
 * restoring it afterwards. Assertions compare amounts across the mounted stock, the targets and
 * the host's pending refunds. Tests that need FE end with success right away when
 * AppFluxBridge.FE_KEY is null.
 */
package dev.miveza.gametest;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.MEStorage;
import appeng.api.storage.StorageCells;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.util.SettingsFrom;

import com.moakiee.ae2lt.logic.energy.AppFluxBridge;

import dev.miveza.output.OutputConnection;
import dev.miveza.output.OutputContent;
import dev.miveza.output.OutputInterfaceBlockEntity;
import dev.miveza.output.OutputInterfaceConfig;
import dev.miveza.output.OutputInterfaceExportEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/// GameTest checkpoints for the output interface. Each test builds its own source,
/// destination, AE cells, and/or capability provider rather than relying on
/// hidden shared state.
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class OutputInterfaceGameTests {
    /**
     * Checks that the host refuses input on every face through the item and fluid handlers, and
     * also through its generic storage. Configuring an item slot and a fluid slot first means the
     * refusals happen while real templates exist, not on an unconfigured host.
     */
    @GameTest(template = "empty")
    public static void outputOnlyCapabilitiesRejectEveryExternalInsertion(GameTestHelper h) {
        var host = place(h);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(AEItemKey.of(Items.IRON_INGOT), 16));
        host.getOutputLogic().getConfig().setStack(1, new GenericStack(AEFluidKey.of(Fluids.WATER), 1_000));
        for (Direction side : Direction.values()) {
            var items = h.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, host.getBlockPos(), side);
            var offered = new ItemStack(Items.IRON_INGOT, 7);
            // insertItem returns the remainder, so getting back all 7 ingots means none were
            // accepted. The null check comes first in the same expression, so a missing handler
            // fails the assertion instead of being dereferenced.
            h.assertTrue(items != null && items.insertItem(0, offered, false).getCount() == 7,
                    "item insertion always refused");
            h.assertTrue(!items.isItemValid(0, offered), "item slot reports output only");

            var fluids = h.getLevel().getCapability(net.neoforged.neoforge.capabilities.Capabilities.FluidHandler.BLOCK,
                    host.getBlockPos(), side);
            // fill returns the amount accepted, so a result of 0 for 500 mB under EXECUTE means
            // the fluid side took nothing.
            h.assertTrue(fluids != null && fluids.fill(new net.neoforged.neoforge.fluids.FluidStack(Fluids.WATER, 500),
                    net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE) == 0,
                    "fluid fill always refused");
        }
        // Generic storage insert returns the amount inserted; 0 of the 10 offered is the expected
        // result even with MODULATE.
        h.assertTrue(host.getOutputLogic().getStorage().insert(0, AEItemKey.of(Items.IRON_INGOT), 10,
                appeng.api.config.Actionable.MODULATE) == 0, "generic insertion refused");
        h.assertTrue(!host.getOutputLogic().getStorage().canInsert(),
                "generic inventory advertises no insertion");
        h.succeed();
    }

    /**
     * Covers how connections are keyed by slot, target and face, how they follow template edits,
     * and how they survive a save and load.
     */
    @GameTest(template = "empty")
    public static void slotBindingsDeduplicatePersistAndFollowTemplate(GameTestHelper h) {
        var host = place(h);
        var target = host.getBlockPos().east();
        h.getLevel().setBlockAndUpdate(target, Blocks.CHEST.defaultBlockState());
        var a = new OutputConnection(0, h.getLevel().dimension(), target, Direction.WEST);
        var b = new OutputConnection(1, h.getLevel().dimension(), target, Direction.WEST);
        // a and b differ only in source slot, so both are added; adding a again returns false. The
        // && order matters: the duplicate check runs only after both adds have succeeded.
        h.assertTrue(host.addConnection(a) && host.addConnection(b) && !host.addConnection(a),
                "several source slots share face, exact duplicate ignored");
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(AEItemKey.of(Items.IRON_INGOT), 7));
        // Unlimited is set while slot 0 holds iron. Replacing the template with gold is then
        // expected to clear the flag while keeping connection a.
        host.setUnlimited(0, true);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(AEItemKey.of(Items.GOLD_INGOT), 4));
        h.assertTrue(!host.isUnlimited(0) && host.getConnections().contains(a),
                "template replacement follows slot and cancels unlimited");
        // Setting the template to null is a separate case from replacement: the binding must still
        // be present afterwards.
        host.getOutputLogic().getConfig().setStack(0, null);
        h.assertTrue(host.getConnections().contains(a), "clear template retains binding");

        // The tag is taken before clearConnections(0) drops a. Loading it must bring back both
        // bindings in their original order, which the List.of(a, b) equality checks.
        var tag = host.saveWithoutMetadata(h.getLevel().registryAccess());
        host.clearConnections(0); host.loadTag(tag, h.getLevel().registryAccess());
        h.assertTrue(host.getConnections().equals(List.of(a, b)),
                "source slot and exact endpoint persist");
        // clearConnections returns how many bindings it removed: exactly one here, because b
        // belongs to slot 1.
        h.assertTrue(host.clearConnections(0) == 1 && host.getConnections().equals(List.of(b)),
                "slot clear affects only its bindings");
        h.succeed();
    }

    /**
     * In WIRELESS mode, slot 0 is bound to two chests. Each chest is pre-filled with a different
     * item so the test can also detect whether anything was pulled out of a destination.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void wirelessTargetsShareQuantityBudgetRotateAndNeverExtractDestination(GameTestHelper h) {
        var host = place(h); connect(h, host);
        var east = chest(h, host.getBlockPos().east()); var west = chest(h, host.getBlockPos().west());
        east.setItem(0, new ItemStack(Items.GOLD_INGOT, 3));
        west.setItem(0, new ItemStack(Items.DIAMOND, 4));
        host.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        host.addConnection(new OutputConnection(0, h.getLevel().dimension(), east.getBlockPos(), Direction.WEST));
        host.addConnection(new OutputConnection(0, h.getLevel().dimension(), west.getBlockPos(), Direction.EAST));
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(AEItemKey.of(Items.IRON_INGOT), 7));
        // Runs at tick 80, after the placed fixture has had time to come online; mount asserts
        // that the node is active before storage is added.
        h.runAtTickTime(80, () -> {
            var source = mount(h, host);
            source.stock.put(AEItemKey.of(Items.IRON_INGOT), 100L);
            host.setExportMode(OutputInterfaceBlockEntity.ExportMode.AUTO); host.tick();
            // One AUTO tick with a template of 7 and a stock of 100 must move 7 ingots in total
            // across both chests, leaving 100 - 7 = 93 in the source.
            h.assertTrue(count(east, Items.IRON_INGOT) + count(west, Items.IRON_INGOT) == 7
                && source.stock.get(AEItemKey.of(Items.IRON_INGOT)) == 93,
                "one slot spends seven total across targets");
        });
        // A second tick runs without re-enabling AUTO, because the mode is still AUTO from tick
        // 80. The expected 7/7 split shows the second pass went to the other chest, and OFF
        // afterwards stops further passes.
        h.runAtTickTime(81, () -> {
            host.tick(); host.setExportMode(OutputInterfaceBlockEntity.ExportMode.OFF);
            h.assertTrue(count(east, Items.IRON_INGOT) == 7 && count(west, Items.IRON_INGOT) == 7,
                    "successful NORMAL output runs next tick and rotates first target");
            h.assertTrue(count(east, Items.GOLD_INGOT) == 3 && count(west, Items.DIAMOND) == 4,
                    "destination content never extracted");
            h.succeed();
        });
    }

    /**
     * With a selected energy output direction in NORMAL mode, the chests on both sides are placed
     * and only the east one may receive the 9 ingots.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void normalSelectedDirectionLimitsResourceOutputs(GameTestHelper h) {
        var host = place(h); connect(h, host);
        var east = chest(h, host.getBlockPos().east()); var west = chest(h, host.getBlockPos().west());
        host.setEnergyOutputDirection(Direction.EAST);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(AEItemKey.of(Items.IRON_INGOT), 9));
        h.runAtTickTime(80, () -> {
            var source = mount(h, host); source.stock.put(AEItemKey.of(Items.IRON_INGOT), 100L);
            // AUTO for exactly one tick and then OFF, so the counts reflect a single export pass.
            host.setExportMode(OutputInterfaceBlockEntity.ExportMode.AUTO); host.tick();
            host.setExportMode(OutputInterfaceBlockEntity.ExportMode.OFF);
            h.assertTrue(count(east, Items.IRON_INGOT) == 9 && count(west, Items.IRON_INGOT) == 0,
                    "selected original NORMAL direction restricts resources as well as FE");
            h.succeed();
        });
    }

    /**
     * Two slots hold the same 100 mB water template while the network holds only 10 mB. The drain
     * is capped by the real stock, not by the 200 mB sum of the templates.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void mirroredFluidSlotsSimulateAndDrainNetworkOnlyOnce(GameTestHelper h) {
        var host = place(h); connect(h, host);
        var water = AEFluidKey.of(Fluids.WATER);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(water, 100));
        host.getOutputLogic().getConfig().setStack(1, new GenericStack(water, 100));
        h.runAtTickTime(80, () -> {
            var source = mount(h, host); source.stock.put(water, 10L);
            // SIMULATE must report 10 mB, not 20; the EXECUTE that follows must then remove
            // exactly those 10 mB and leave the stock at 0.
            var simulated = host.fluidAutomation().drain(500,
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.SIMULATE);
            h.assertTrue(simulated.getAmount() == 10, "mirrored slots never double-count simulated stock");
            var drained = host.fluidAutomation().drain(500,
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
            h.assertTrue(drained.getAmount() == 10 && source.stock.get(water) == 0,
                "real drain conserves exact fluid");
            h.succeed();
        });
    }

    /**
     * The anonymous tank accepts everything on simulate and nothing on execute, so the host
     * extracts from the network and only then finds the insertion refused.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void callbackRefusalPersistsRefundAndTemplateChangeCannotDeleteIt(GameTestHelper h) {
        var host = place(h); connect(h, host);
        var water = AEFluidKey.of(Fluids.WATER); var target = host.getBlockPos().east();
        host.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(water, 7));
        h.runAtTickTime(80, () -> {
            // refundLimit 0 makes NetworkStorage.insert return 0, so the host cannot put the
            // extracted water back into the network right away.
            var source = mount(h, host); source.stock.put(water, 20L); source.refundLimit = 0;
            var refused = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(1_000) {
                @Override public int fill(net.neoforged.neoforge.fluids.FluidStack resource,
                        net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction action) {
                    return action.simulate() ? resource.getAmount() : 0;
                }
            };
            withCapability(h, target, Capabilities.FluidHandler.BLOCK, refused, () -> {
                h.assertTrue(host.addConnection(new OutputConnection(0, h.getLevel().dimension(), target, Direction.WEST)),
                    "registered fluid capability is valid");
                host.setExportMode(OutputInterfaceBlockEntity.ExportMode.AUTO); host.tick();
                host.setExportMode(OutputInterfaceBlockEntity.ExportMode.OFF);
                // Worked case: 20 in stock, 7 extracted, leaving 13; the refusal leaves 7 owned by
                // the host as a pending refund rather than lost or duplicated.
                h.assertTrue(host.getPendingRefunds().get(water) == 7 && source.stock.get(water) == 13,
                    "declined post-simulation insertion persists private ownership");
                // A save and load, followed by clearing the template, must both leave the 7 mB
                // refund in place.
                var saved = host.saveWithoutMetadata(h.getLevel().registryAccess());
                host.loadTag(saved, h.getLevel().registryAccess());
                host.getOutputLogic().getConfig().setStack(0, null);
                h.assertTrue(host.getPendingRefunds().get(water) == 7,
                    "NBT roundtrip and clearing template preserve refund");
                // Once the storage accepts any amount again, one tick returns all 7 mB, restoring
                // 13 + 7 = 20 and emptying the pending map.
                source.refundLimit = Long.MAX_VALUE; host.tick();
                h.assertTrue(host.getPendingRefunds().isEmpty() && source.stock.get(water) == 20,
                    "refund returns exact resources after storage accepts again");
            });
            h.succeed();
        });
    }

    /**
     * Without Flux installed, FE_KEY is null and the test only checks that no induction card is
     * reported.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void inductionGatesEnergyAndDeduplicatesEndpointsAcrossEmptySlots(GameTestHelper h) {
        var host = place(h); connect(h, host);
        host.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        if (AppFluxBridge.FE_KEY == null) {
            h.assertTrue(!host.hasInductionCard(), "optional Flux absence disables energy");
            h.succeed(); return;
        }
        var target = host.getBlockPos().east();
        h.runAtTickTime(80, () -> {
            var source = mount(h, host); source.stock.put(AppFluxBridge.FE_KEY, 1_000L);
            var energy = new EnergyTarget();
            withCapability(h, target, Capabilities.EnergyStorage.BLOCK, energy, () -> {
                // Slots 0 and 1 bind the same target and face (WEST), while slot 2 uses UP. No
                // templates are configured, so all three slots are empty.
                host.addConnection(new OutputConnection(0, h.getLevel().dimension(), target, Direction.WEST));
                host.addConnection(new OutputConnection(1, h.getLevel().dimension(), target, Direction.WEST));
                host.addConnection(new OutputConnection(2, h.getLevel().dimension(), target, Direction.UP));
                // The first tick runs before any induction card is installed, so the target must
                // receive nothing.
                host.tick();
                h.assertTrue(energy.received == 0, "FE requires induction even with registered target");
                // Installs the induction card in upgrade slot 0 and switches IO speed to FAST
                // before the tick that is expected to deliver FE.
                host.getUpgrades().setItemDirect(0, new ItemStack(AppFluxBridge.getInductionCard()));
                host.setIOSpeedMode(OutputInterfaceBlockEntity.IOSpeedMode.FAST); host.tick();
                // Empty source slots are still FE exports, and WEST/UP are distinct faces.
                h.assertTrue(energy.calls == 2 && energy.received == 2
                        && source.stock.get(AppFluxBridge.FE_KEY) == 998,
                    "empty source slots eligible, same endpoint deduplicated and distinct face retained");
            });
            h.succeed();
        });
    }

    /**
     * The sink's execute path takes 3 mB and then destroys the host block with drops, in the
     * middle of the host's own export call.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void sourceRemovalInsideTargetCallbackPacksOnlyExactRefundOnce(GameTestHelper h) {
        var host = place(h); connect(h, host);
        var water = AEFluidKey.of(Fluids.WATER); var target = host.getBlockPos().east();
        host.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(water, 7));
        h.runAtTickTime(80, () -> {
            var source = mount(h, host); source.stock.put(water, 20L);
            var received = new int[1];
            var sink = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(1_000) {
                @Override public int fill(net.neoforged.neoforge.fluids.FluidStack resource,
                        net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction action) {
                    if (action.simulate()) return resource.getAmount();
                    // destroyBlock(…, true) drops the host as an item. The test then expects any
                    // undelivered water to end up either back in the network or packed into that
                    // item.
                    received[0] += 3; h.getLevel().destroyBlock(host.getBlockPos(), true); return 3;
                }
            };
            withCapability(h, target, Capabilities.FluidHandler.BLOCK, sink, () -> {
                host.addConnection(new OutputConnection(0, h.getLevel().dimension(), target, Direction.WEST));
                host.setExportMode(OutputInterfaceBlockEntity.ExportMode.AUTO); host.tick();
            });
            // Collects the dropped items within two blocks of the host and keeps only interface
            // items; exactly one is expected.
            var parcels = h.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(host.getBlockPos()).inflate(2))
                .stream().map(net.minecraft.world.entity.item.ItemEntity::getItem)
                .filter(item -> item.is(OutputContent.ITEM.get())).toList();
            h.assertTrue(parcels.size() == 1, "callback destruction yields exactly one interface item");
            var data = parcels.getFirst().get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
            h.assertTrue(data != null, "packed item contains refund ownership");
            // The refund list is read from CUSTOM_DATA under OutputOwnedRefunds/OutputRefunds.
            // Type 10 is the NBT compound tag id, which matches how GenericStack.readTag is fed
            // below.
            var refunds = data.copyTag().getCompound("OutputOwnedRefunds").getList("OutputRefunds", 10);
            var packed = 0L;
            for (net.minecraft.nbt.Tag raw : refunds) {
                var stack = GenericStack.readTag(h.getLevel().registryAccess(),
                    (net.minecraft.nbt.CompoundTag) raw);
                // Only water entries are summed, so a null or foreign stack in the list adds
                // nothing to packed.
                if (stack != null && water.equals(stack.what())) packed += stack.amount();
            }
            // Worked case: 7 of the 20 mB are extracted and 3 are delivered, so at most 4 remain
            // to pack. Whatever split exists between the stock and the packed item, stock + packed
            // + 3 must equal 20.
            h.assertTrue(received[0] == 3 && packed <= 4
                    && source.stock.get(water) + packed + received[0] == 20,
                "accepted, original-network refund, and packed remainder conserve twenty exact units");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 110)
    public static void outputEventClearingTemplateRefundsRatherThanExportingOldResource(GameTestHelper h) {
        var host = place(h); connect(h, host);
        var water = AEFluidKey.of(Fluids.WATER); var target = host.getBlockPos().east();
        host.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(water, 7));
        h.runAtTickTime(80, () -> {
            var source = mount(h, host); source.stock.put(water, 20L);
            var sink = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(1_000);
            // The listener clears template 0 only on the non-simulated export event from this
            // host, so the simulate step sees the old template and the execute step sees none.
            java.util.function.Consumer<OutputInterfaceExportEvent> listener = event -> {
                if (event.getSource() == host && !event.isSimulation()) {
                    host.getOutputLogic().getConfig().setStack(0, null);
                }
            };
            NeoForge.EVENT_BUS.addListener(listener);
            try {
                withCapability(h, target, Capabilities.FluidHandler.BLOCK, sink, () -> {
                    host.addConnection(new OutputConnection(0, h.getLevel().dimension(), target, Direction.WEST));
                    host.setExportMode(OutputInterfaceBlockEntity.ExportMode.AUTO); host.tick();
                });
            } finally { NeoForge.EVENT_BUS.unregister(listener); }
            // Expected result: nothing reaches the sink, the stock is back to 20 and no refund is
            // left pending, so the extracted water went straight back to the network.
            h.assertTrue(sink.isEmpty() && source.stock.get(water) == 20 && host.getPendingRefunds().isEmpty(),
                "MODULATE event template change rejects stale transfer and refunds extraction");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 110)
    public static void energySimulationClearingBindingCannotFeedOrphanedTarget(GameTestHelper h) {
        if (AppFluxBridge.FE_KEY == null) { h.succeed(); return; }
        var host = place(h); connect(h, host);
        host.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        var target = host.getBlockPos().east();
        h.runAtTickTime(80, () -> {
            var source = mount(h, host); source.stock.put(AppFluxBridge.FE_KEY, 1_000L);
            // Single-element arrays let the anonymous handler change the flag and the counter from
            // inside its methods.
            var armed = new boolean[1]; var received = new int[1];
            net.neoforged.neoforge.energy.IEnergyStorage energy = new net.neoforged.neoforge.energy.IEnergyStorage() {
                public int receiveEnergy(int maxReceive, boolean simulate) {
                    // While armed, a simulated receive removes slot 0's bindings, between the
                    // host's simulation and its real insert; real receives only count.
                    if (simulate) { if (armed[0]) host.clearConnections(0); }
                    else received[0]++;
                    // Reports at most 1 FE as accepted, so a successful stale insert would show up
                    // as received[0] of 1 or more.
                    return Math.min(1, maxReceive);
                }
                public int extractEnergy(int maxExtract, boolean simulate) {
                    throw new AssertionError("no target extraction");
                }
                public int getEnergyStored() { return received[0]; }
                public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
                public boolean canExtract() { return false; }
                public boolean canReceive() { return true; }
            };
            withCapability(h, target, Capabilities.EnergyStorage.BLOCK, energy, () -> {
                host.addConnection(new OutputConnection(0, h.getLevel().dimension(), target, Direction.WEST));
                host.getUpgrades().setItemDirect(0, new ItemStack(AppFluxBridge.getInductionCard()));
                // armed is set just before the single tick, so the connection added just above is
                // still valid when it is added.
                armed[0] = true; host.tick();
            });
            // No real receive may happen, and the stock must be back at the full 1000 FE.
            h.assertTrue(received[0] == 0 && source.stock.get(AppFluxBridge.FE_KEY) == 1_000L,
                "removed binding after simulation prevents stale FE insertion and refunds exact energy");
            h.succeed();
        });
    }

    /**
     * FE must not be usable as a slot template or be extractable through the generic storage
     * without the induction path, both at runtime and after loading NBT.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void feCannotBecomeAResourceTemplateOrPassiveProxyWithoutInduction(GameTestHelper h) {
        if (AppFluxBridge.FE_KEY == null) { h.succeed(); return; }
        var host = place(h); connect(h, host);
        h.runAtTickTime(80, () -> {
            var source = mount(h, host); source.stock.put(AppFluxBridge.FE_KEY, 1_000L);
            host.getOutputLogic().getConfig().setStack(0, new GenericStack(AppFluxBridge.FE_KEY, 50L));
            // setStack with an FE key is expected to leave getConfiguredKey(0) null, so the
            // template is not kept.
            h.assertTrue(host.getConfiguredKey(0) == null, "FE has no resource template slot");
            // A MODULATE extract of 50 FE through the passive storage must return 0 and leave the
            // mounted 1000 FE untouched.
            h.assertTrue(host.getOutputLogic().getStorage().extract(AppFluxBridge.FE_KEY, 50L,
                appeng.api.config.Actionable.MODULATE, appeng.api.networking.security.IActionSource.empty()) == 0
                && source.stock.get(AppFluxBridge.FE_KEY) == 1_000L,
                "passive proxy cannot bypass induction path");
            var saved = host.saveWithoutMetadata(h.getLevel().registryAccess());
            // Builds an OutputConfig list of at least 36 entries, so that set(0, …) has an
            // existing index to replace, then writes FE into slot 0 to check that loading
            // sanitizes it.
            var config = (net.minecraft.nbt.ListTag) saved.get("OutputConfig");
            if (config == null) config = new net.minecraft.nbt.ListTag();
            while (config.size() < 36) config.add(new net.minecraft.nbt.CompoundTag());
            config.set(0, GenericStack.writeTag(h.getLevel().registryAccess(),
                new GenericStack(AppFluxBridge.FE_KEY, 50L)));
            saved.put("OutputConfig", config);
            host.loadTag(saved, h.getLevel().registryAccess());
            h.assertTrue(host.getConfiguredKey(0) == null, "NBT restores sanitize FE resource templates too");
            h.succeed();
        });
    }

    /**
     * The template is a pristine sword, while the network holds only swords with damage 100 and a
     * fuzzy card is installed. Manual views may show the damaged variant, but automatic export
     * must not.
     */
    @GameTest(template = "empty", timeoutTicks = 110)
    public static void fuzzyProxyExposesRealVariantButAutomaticExportStaysExact(GameTestHelper h) {
        var host = place(h); connect(h, host);
        var target = chest(h, host.getBlockPos().east());
        var pristine = AEItemKey.of(Items.DIAMOND_SWORD);
        var damagedStack = new ItemStack(Items.DIAMOND_SWORD); damagedStack.setDamageValue(100);
        var damaged = AEItemKey.of(damagedStack);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(pristine, 3));
        host.getUpgrades().setItemDirect(0, AEItems.FUZZY_CARD.stack());
        host.setEnergyOutputDirection(Direction.EAST);
        h.runAtTickTime(80, () -> {
            var source = mount(h, host); source.stock.put(damaged, 8L);
            var available = new appeng.api.stacks.KeyCounter();
            host.getOutputLogic().getStorage().getAvailableStacks(available);
            // Available stacks must list the damaged key at 3, capped by the template amount
            // rather than the 8 in stock, and the pristine key at 0.
            h.assertTrue(available.get(damaged) == 3 && available.get(pristine) == 0,
                "fuzzy card exposes actual variant exactly once under configured cap");
            var visible = host.getOutputLogic().getStorage().getStack(0);
            h.assertTrue(visible != null && damaged.equals(visible.what()) && visible.amount() == 3,
                "manual display exposes actual fuzzy variant");
            // Withdrawing 2 through the item handler must return a sword that still has damage
            // 100, and the stock drops from 8 to 6.
            h.assertTrue(host.itemAutomation().extractItem(0, 2, false).getDamageValue() == 100
                && source.stock.get(damaged) == 6,
                "manual withdrawal extracts real variant without changing components");

            host.setExportMode(OutputInterfaceBlockEntity.ExportMode.AUTO); host.tick();
            host.setExportMode(OutputInterfaceBlockEntity.ExportMode.OFF);
            // After one AUTO pass, the east chest is still empty and the stock stays at 6, because
            // no exact pristine swords exist.
            h.assertTrue(target.isEmpty() && source.stock.get(damaged) == 6,
                "automatic resource output remains precise configured key even with fuzzy card");
            h.succeed();
        });
    }

    /**
     * The host starts on the grid of the drive at sourceAnchor. A second, powered drive with an
     * empty fluid cell sits four blocks south, unconnected, as a foreign grid.
     */
    @GameTest(template = "empty", timeoutTicks = 180)
    public static void refusedExportAfterWiredNetworkSwitchNeverRefundsIntoForeignNetwork(GameTestHelper h) {
        var host = place(h);
        var sourceAnchor = host.getBlockPos().west();
        var foreignPos = host.getBlockPos().south(4);
        var water = AEFluidKey.of(Fluids.WATER);
        // The original drive's cell is seeded with 20 mB of water, and a creative energy cell
        // below powers that grid.
        var original = drive(h, sourceAnchor, water, 20L);
        h.getLevel().setBlockAndUpdate(sourceAnchor.below(),
            AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        var foreign = drive(h, foreignPos, water, 0L);
        h.getLevel().setBlockAndUpdate(foreignPos.below(),
            AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
        host.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        host.getOutputLogic().getConfig().setStack(0, new GenericStack(water, 7));
        var target = host.getBlockPos().east();

        h.runAtTickTime(80, () -> {
            h.assertTrue(host.getMainNode().isActive() && host.getMainNode().getGrid()
                == original.getMainNode().getGrid(), "original physical cell fixture online");
            var refusing = new net.neoforged.neoforge.fluids.capability.templates.FluidTank(1_000) {
                @Override public int fill(net.neoforged.neoforge.fluids.FluidStack resource,
                        net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction action) {
                    if (action.simulate()) return resource.getAmount();
                    // On the real fill, the host's grid connections are torn down, its sides are
                    // unexposed, and it is linked to the foreign drive. Only after that does the
                    // fill return 0, so any refund attempt happens while the host is on the
                    // foreign grid.
                    List.copyOf(host.getMainNode().getNode().getConnections())
                        .forEach(appeng.api.networking.IGridConnection::destroy);
                    host.getMainNode().setExposedOnSides(java.util.Set.of());
                    appeng.api.networking.GridHelper.createConnection(host.getMainNode().getNode(),
                        foreign.getMainNode().getNode());
                    return 0;
                }
            };
            withCapability(h, target, Capabilities.FluidHandler.BLOCK, refusing, () -> {
                host.addConnection(new OutputConnection(0, h.getLevel().dimension(), target, Direction.WEST));
                host.setExportMode(OutputInterfaceBlockEntity.ExportMode.AUTO);
                host.tick(); host.setExportMode(OutputInterfaceBlockEntity.ExportMode.OFF);
            });
        });
        // At tick 140, one more tick gives the host a chance to settle any pending refund before
        // both cells are inspected directly.
        h.runAtTickTime(140, () -> {
            host.tick();
            var foreignStorage = StorageCells.getCellInventory(
                foreign.getInternalInventory().getStackInSlot(0), foreign::saveChanges);
            var originalStorage = StorageCells.getCellInventory(
                original.getInternalInventory().getStackInSlot(0), original::saveChanges);
            var oldAmount = originalStorage.extract(water, 100L,
                appeng.api.config.Actionable.SIMULATE, appeng.api.networking.security.IActionSource.empty());
            var newAmount = foreignStorage.extract(water, 100L,
                appeng.api.config.Actionable.SIMULATE, appeng.api.networking.security.IActionSource.empty());
            // The foreign cell must hold no water, and the original cell plus any pending refund
            // must still add up to the 20 mB seeded.
            h.assertTrue(newAmount == 0 && oldAmount + host.getPendingRefunds().getOrDefault(water, 0L) == 20,
                "refund stays in original physical cell or original-owned private buffer, never foreign cell");
            h.succeed();
        });
    }

    /**
     * Places a drive, creates a 1k fluid cell, inserts seed units of key into it, persists the
     * cell and puts it in drive slot 0. With a seed of 0 the cell is left empty.
     */
    private static DriveBlockEntity drive(GameTestHelper h, net.minecraft.core.BlockPos pos,
            appeng.api.stacks.AEKey key, long seed) {
        h.getLevel().setBlockAndUpdate(pos, AEBlocks.DRIVE.block().defaultBlockState());
        var drive = (DriveBlockEntity) h.getLevel().getBlockEntity(pos);
        var cell = AEItems.FLUID_CELL_1K.stack();
        var storage = StorageCells.getCellInventory(cell, drive::saveChanges);
        storage.insert(key, seed, appeng.api.config.Actionable.MODULATE,
            appeng.api.networking.security.IActionSource.empty());
        // persist writes the inserted contents into the cell item before the item is placed in the
        // drive.
        storage.persist();
        drive.getInternalInventory().setItemDirect(0, cell);
        return drive;
    }

    /**
     * Memory card settings must carry slot configuration, modes, direction and bindings, but
     * neither upgrades nor refunds the host owns.
     */
    @GameTest(template = "empty")
    public static void memoryCardCopiesOutputConfigurationWithoutCloningOwnedResources(GameTestHelper h) {
        var source = place(h);
        var key = AEItemKey.of(Items.IRON_INGOT);
        source.getOutputLogic().getConfig().setStack(3, new GenericStack(key, 7));
        source.setUnlimited(3, true);
        source.setInterfaceMode(OutputInterfaceBlockEntity.InterfaceMode.WIRELESS);
        source.setIOSpeedMode(OutputInterfaceBlockEntity.IOSpeedMode.FAST);
        source.setExportMode(OutputInterfaceBlockEntity.ExportMode.AUTO);
        source.setEnergyOutputDirection(Direction.EAST);
        var chest = chest(h, source.getBlockPos().east());
        var binding = new OutputConnection(3, h.getLevel().dimension(), chest.getBlockPos(), Direction.WEST);
        source.addConnection(binding);
        source.getUpgrades().setItemDirect(0, AEItems.CRAFTING_CARD.stack());
        // Builds an OutputRefunds list holding 2 iron and loads it as owned refunds, so the source
        // has private resources that must not be copied.
        var refunds = new net.minecraft.nbt.CompoundTag();
        var refundList = new net.minecraft.nbt.ListTag();
        refundList.add(GenericStack.writeTag(h.getLevel().registryAccess(), new GenericStack(key, 2)));
        refunds.put("OutputRefunds", refundList);
        source.loadOwnedRefunds(refunds, h.getLevel().registryAccess());

        var builder = net.minecraft.core.component.DataComponentMap.builder();
        // Exports with a null player into a component builder, and the built map is imported by a
        // fresh host placed two blocks above.
        source.exportSettings(SettingsFrom.MEMORY_CARD, builder, null);
        var targetPos = source.getBlockPos().above(2);
        h.getLevel().setBlockAndUpdate(targetPos, OutputContent.BLOCK.get().defaultBlockState());
        var target = (OutputInterfaceBlockEntity) h.getLevel().getBlockEntity(targetPos);
        target.importSettings(SettingsFrom.MEMORY_CARD, builder.build(), null);

        h.assertTrue(key.equals(target.getConfiguredKey(3)) && target.isUnlimited(3)
            && target.getConnections().contains(binding), "memory card copies slot configuration, unlimited and exact connections");
        h.assertTrue(target.getInterfaceMode() == source.getInterfaceMode()
            && target.getIOSpeedMode() == source.getIOSpeedMode()
            && target.getExportMode() == source.getExportMode()
            && target.getEnergyOutputDirection() == Direction.EAST,
            "memory card copies modes and direction");
        // The target must have no upgrades and no refunds, while the source keeps its crafting
        // card and its 2 owned iron.
        h.assertTrue(target.getUpgrades().isEmpty() && target.getPendingRefunds().isEmpty()
            && source.getUpgrades().isInstalled(AEItems.CRAFTING_CARD) && source.getPendingRefunds().get(key) == 2,
            "memory settings never clone upgrades or private resource ownership");
        h.succeed();
    }

    /**
     * Checks retention of unloaded endpoints, rejection of the host itself and of a loaded block
     * without the capability.
     */
    @GameTest(template = "empty")
    public static void unloadedConnectionsRemainAndLoadedInvalidConnectionsAreRemoved(GameTestHelper h) {
        var host = place(h);
        var far = new BlockPos(25_000_000, 80, 25_000_000);
        // The current RANGE value is saved and restored in finally, so the 0 set here does not
        // leak into other tests.
        var old = OutputInterfaceConfig.RANGE.get(); try {
            OutputInterfaceConfig.RANGE.set(0);
            // Slot 35 and a position 25,000,000 blocks away; the assertions also require that
            // chunk to stay unloaded.
            var connection = new OutputConnection(35, h.getLevel().dimension(), far, Direction.NORTH);
            h.assertTrue(!h.getLevel().hasChunkAt(far) && host.addConnection(connection),
                "unloaded endpoint can be retained without load");
            host.tick();
            h.assertTrue(!h.getLevel().hasChunkAt(far) && host.getConnections().contains(connection),
                "tick preserves unloaded endpoint and does not force chunk");
            h.assertTrue(!host.addConnection(new OutputConnection(0, h.getLevel().dimension(),
                host.getBlockPos(), Direction.UP)), "source cannot target itself");
            // The block above the host is left unset by this test; a loaded position that offers
            // no capability must be rejected.
            h.assertTrue(!host.addConnection(new OutputConnection(0, h.getLevel().dimension(),
                host.getBlockPos().above(), Direction.DOWN)), "loaded non-capability target rejected");
            h.succeed();
        } finally { OutputInterfaceConfig.RANGE.set(old); }
    }

    /**
     * Places the interface block at relative (1,1,1) inside the test structure and returns its
     * block entity.
     */
    private static OutputInterfaceBlockEntity place(GameTestHelper h) {
        var pos = h.absolutePos(new BlockPos(1, 1, 1));
        h.getLevel().setBlockAndUpdate(pos, OutputContent.BLOCK.get().defaultBlockState());
        return (OutputInterfaceBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    /**
     * Puts an AE creative energy cell directly below the host so its node has a power source;
     * mount later asserts that the node is active.
     */
    private static void connect(GameTestHelper h, OutputInterfaceBlockEntity host) {
        h.getLevel().setBlockAndUpdate(host.getBlockPos().below(),
            AEBlocks.CREATIVE_ENERGY_CELL.block().defaultBlockState());
    }

    private static ChestBlockEntity chest(GameTestHelper h,
                                          net.minecraft.core.BlockPos pos) {
        h.getLevel().setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        return (ChestBlockEntity) h.getLevel().getBlockEntity(pos);
    }

    /**
     * Sums the counts of item across every slot of the chest, so split stacks are counted too.
     */
    private static long count(ChestBlockEntity chest, Item item) {
        long count = 0;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (chest.getItem(slot).is(item)) count += chest.getItem(slot).getCount();
        }
        return count;
    }

    /**
     * Registers the fixture as a global storage provider on the host's grid, so network extracts
     * and inserts by the host reach its stock map.
     */
    private static NetworkStorage mount(GameTestHelper h, OutputInterfaceBlockEntity host) {
        h.assertTrue(host.getMainNode().isActive(), "real AE network fixture ready");
        var storage = new NetworkStorage();
        host.getMainNode().getGrid().getStorageService().addGlobalStorageProvider(
            mounts -> mounts.mount(storage, 0));
        return storage;
    }

    /**
     * In-memory MEStorage whose stock map tests fill and inspect directly. refundLimit caps how
     * much each insert accepts.
     */
    private static final class NetworkStorage implements MEStorage {
        final Map<appeng.api.stacks.AEKey, Long> stock = new HashMap<>();
        long refundLimit = Long.MAX_VALUE;

        public net.minecraft.network.chat.Component getDescription() {
            return net.minecraft.network.chat.Component.literal("output network fixture");
        }

        public void getAvailableStacks(appeng.api.stacks.KeyCounter out) {
            stock.forEach((key, amount) -> out.add(key, amount));
        }

        @Override
        public long extract(appeng.api.stacks.AEKey key, long amount, appeng.api.config.Actionable mode,
                appeng.api.networking.security.IActionSource source) {
            // Extraction is capped by what is stocked: with 20 held, asking for 500 returns 20.
            // Only MODULATE changes the map, so SIMULATE is side-effect free.
            var taken = Math.min(amount, stock.getOrDefault(key, 0L));
            if (mode == appeng.api.config.Actionable.MODULATE) stock.merge(key, -taken, Long::sum);
            return taken;
        }

        @Override
        public long insert(appeng.api.stacks.AEKey key, long amount, appeng.api.config.Actionable mode,
                appeng.api.networking.security.IActionSource source) {
            // Insert accepts min(amount, refundLimit) whatever the current stock, so a limit of 0
            // refuses all inserts and Long.MAX_VALUE accepts all.
            var inserted = Math.min(amount, refundLimit);
            if (mode == appeng.api.config.Actionable.MODULATE) stock.merge(key, inserted, Long::sum);
            return inserted;
        }
    }

    /**
     * Accepts 1 FE for any positive request. Only executed calls are counted, so calls and
     * received always move together.
     */
    private static final class EnergyTarget implements net.neoforged.neoforge.energy.IEnergyStorage {
        int calls;
        int received;

        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0) return 0;
            if (!simulate) {
                calls++;
                received++;
            }
            return 1;
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            throw new AssertionError("output must never extract destination FE");
        }
        @Override public int getEnergyStored() { return received; }
        @Override public int getMaxEnergyStored() { return Integer.MAX_VALUE; }
        @Override public boolean canExtract() { return false; }
        @Override public boolean canReceive() { return true; }
    }

    /// Places stone at one position and temporarily registers a stone provider that answers
    /// only there, restoring the previous providers afterwards.
    private static <T> void withCapability(GameTestHelper h, net.minecraft.core.BlockPos pos,
            net.neoforged.neoforge.capabilities.BlockCapability<T, Direction> capability, T target, Runnable action) {
        // Stone is placed as the carrier block; the provider below answers only for this level and
        // position and returns null everywhere else.
        h.getLevel().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        try {
            // The providers map of the BlockCapability is reached through reflection on its
            // declared field, so the test can add a provider for stone temporarily.
            var field = net.neoforged.neoforge.capabilities.BlockCapability.class.getDeclaredField("providers");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            var providers = (java.util.Map<net.minecraft.world.level.block.Block,
                    java.util.List<net.neoforged.neoforge.capabilities.IBlockCapabilityProvider<T, Direction>>>)
                    field.get(capability);
            // put returns the previous stone providers, if any, so they can be put back once the
            // action is done.
            var original = providers.put(Blocks.STONE,
                java.util.List.of((level, provided, unused, blockEntity, side) -> level == h.getLevel()
                    && provided.equals(pos) ? target : null));
            try { action.run(); }
            finally {
                // Restores the exact previous state: the entry is removed if stone had none,
                // otherwise the original list is reinstated, even when the action throws.
                if (original == null) providers.remove(Blocks.STONE); else providers.put(Blocks.STONE, original);
            }
        } catch (ReflectiveOperationException failed) { throw new IllegalStateException(failed); }
    }
}

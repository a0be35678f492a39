/*
 * Bridges this mod to the AE2LT public API: register() attaches one shared crystal behaviour to
 * three crystal items, listens for capture-completed events and registers the coil as a workbench
 * device. When a collector captures lightning, onCaptured binds a blank crystal to a structure or
 * cultivates any other registered crystal, and stores the changed stack in a map keyed by level
 * and collector position. The later completion event removes that entry and, only if the collector
 * still holds a matching stack, posts a Completed event. Energy keys and extraction go through
 * LightningApi using the HV or EHV tier.
 */
package dev.miveza.compat.modern;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.moakiee.ae2lt.api.device.DeviceWorkbenchApi;
import com.moakiee.ae2lt.api.device.WorkbenchDevice;
import com.moakiee.ae2lt.api.event.LightningCaptureCompletedEvent;
import com.moakiee.ae2lt.api.lightning.LightningApi;
import com.moakiee.ae2lt.api.lightning.LightningTier;
import com.moakiee.ae2lt.api.lightning.collector.CollectorCrystalApi;
import com.moakiee.ae2lt.api.lightning.collector.CollectorCrystalBehavior;
import com.moakiee.ae2lt.blockentity.LightningCollectorBlockEntity;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.api.SimulationEvents;
import dev.miveza.binding.CrystalBinding;
import dev.miveza.compat.UpstreamApi;
import dev.miveza.tool.CoilEnergy;
import dev.miveza.tool.CoilModules;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;

public final class ModernUpstreamApi implements UpstreamApi {
    /**
     * Record equality pairs level and position, so one collector has at most one pending
     * completion.
     */
    private record CaptureKey(ServerLevel level, BlockPos pos) {}
    /**
     * operation is the name carried by the Completed event, either binding or cultivation.
     */
    private record Pending(ItemStack result, String operation) {}

    /**
     * Filled in onCaptured and drained in captureCompleted; a later capture at the same collector
     * replaces an unclaimed entry.
     */
    private final HashMap<CaptureKey, Pending> completions = new HashMap<>();

    @Override
    public void register() {
        CollectorCrystalBehavior behavior = new CollectorCrystalBehavior() {
            @Override
            public OutputRange preview(ItemStack crystal, LightningTier tier, OutputRange base) {
                // 预览沿用上游的基础产出范围。
                return base;
            }

            @Override
            public ItemStack onCaptured(Capture context, ItemStack original) {
                // Skips when nothing was inserted or when the installed crystal is no longer this
                // exact stack instance, compared by identity rather than content.
                if (context.insertedAmount() <= 0
                        || context.installedCrystal().get() != original) {
                    return original;
                }
                // Blank crystals go through bindStructure, which also receives the
                // installed-crystal handle; every other registered crystal is cultivated.
                ItemStack result = original.is((Item) ModContent.BLANK.get())
                        ? CrystalBinding.bindStructure(
                                context.level(), context.collectorPos(), original,
                                context.naturalWeather(), context.installedCrystal())
                        : CrystalBinding.cultivate(
                                context.level(), context.collectorPos(), original,
                                context.naturalWeather());
                // Checked again after the work above; if the slot no longer holds the original
                // instance, the result is dropped and nothing is recorded.
                if (context.installedCrystal().get() != original) {
                    return original;
                }
                // 记录结果，待捕获完成事件时再发布完成通知。
                if (result != original) {
                    // An unchanged stack records nothing, so no Completed event follows for that
                    // capture.
                    completions.put(new CaptureKey(context.level(), context.collectorPos()),
                            new Pending(result, original.is((Item) ModContent.BLANK.get())
                                    ? "binding" : "cultivation"));
                }
                return result;
            }
        };
        // One behaviour instance serves all three crystal items, registered under each item's
        // registry id.
        for (Item item : List.of(
                (Item) ModContent.BLANK.get(),
                (Item) ModContent.BOUND.get(),
                (Item) ModContent.PERFECT.get())) {
            CollectorCrystalApi.register(BuiltInRegistries.ITEM.getKey(item), behavior);
        }
        // Bound to this instance, so the listener reads the same map that onCaptured fills.
        NeoForge.EVENT_BUS.addListener(this::captureCompleted);
        DeviceWorkbenchApi.register(
                BuiltInRegistries.ITEM.getKey((Item) ModContent.COIL.get()), new CoilDevice());
    }

    private void captureCompleted(final LightningCaptureCompletedEvent event) {
        // remove rather than get, so each pending entry serves at most one event even if the check
        // below fails.
        Pending pending = completions.remove(
                new CaptureKey(event.getLevel(), event.getCollectorPos()));
        if (pending == null) {
            return;
        }
        // 仅当收集器中仍装着记录的结果时才发布完成事件。
        if (event.getLevel().getBlockEntity(event.getCollectorPos())
                        instanceof LightningCollectorBlockEntity collector
                && ItemStack.matches(collector.getInstalledCrystal(), pending.result())) {
            // Nothing is posted when no crystal data can be read from the recorded result.
            CrystalDataAccess.read(pending.result()).ifPresent(data ->
                    NeoForge.EVENT_BUS.post(
                            new SimulationEvents.Completed(
                                    pending.operation(),
                                    event.getLevel(),
                                    event.getCollectorPos(),
                                    data)));
        }
    }

    @Override
    public AEKey key(final boolean extreme) {
        return LightningApi.keyOf(tier(extreme));
    }

    @Override
    public long extract(
            final IActionHost host,
            final boolean extreme,
            final long amount,
            final boolean simulate,
            final IActionSource source) {
        // Non-positive amounts return 0 before reaching LightningApi.
        return amount <= 0
                ? 0
                : LightningApi.forHost(host, source).extract(tier(extreme), amount, simulate);
    }

    /**
     * false maps to HV and true to EHV, the same choice Legacy makes for its keys.
     */
    private static LightningTier tier(final boolean extreme) {
        return extreme ? LightningTier.EXTREME_HIGH_VOLTAGE : LightningTier.HIGH_VOLTAGE;
    }

    /** 将线圈作为设备接入 AE2LT 设备工作台。 */
    public static final class CoilDevice implements WorkbenchDevice {
        /**
         * Each method delegates to CoilModules or CoilEnergy on the device stack.
         */
        @Override public ItemStack core(ItemStack device) {
            return CoilModules.core(device);
        }
        @Override public boolean canPlaceCore(ItemStack device, ItemStack core) {
            // Only the ultimate overload core fits, and only into a stack CoilModules recognises
            // as a coil.
            return CoilModules.isCoil(device)
                    && core.is((Item) ModItems.ULTIMATE_OVERLOAD_CORE.get());
        }
        @Override public void setCore(ItemStack device, ItemStack core) {
            CoilModules.setCore(device, core);
        }
        @Override public List<ItemStack> modules(ItemStack device) {
            return CoilModules.entries(device);
        }
        @Override public String moduleId(ItemStack module) {
            return CoilModules.typeId(module);
        }
        @Override public int maxInstallAmount(ItemStack module) {
            // A module with an empty type id cannot be installed; any other is limited to one
            // copy.
            return moduleId(module).isEmpty() ? 0 : 1;
        }
        @Override public boolean canInstallOne(ItemStack device, ItemStack module) {
            return CoilModules.canInstall(device, module);
        }
        @Override public boolean installOne(ItemStack device, ItemStack module) {
            return CoilModules.install(device, module);
        }
        @Override public ItemStack uninstallOne(ItemStack device, String id) {
            return CoilModules.uninstall(device, id);
        }
        @Override public ItemStack uninstallAll(ItemStack device, String id) {
            // Uses the same call as uninstallOne; with at most one of each type installed,
            // removing one and removing all coincide.
            return CoilModules.uninstall(device, id);
        }
        @Override public long storedEnergy(ItemStack device) {
            return CoilEnergy.read(device);
        }
        @Override public long energyCapacity(ItemStack device) {
            return CoilModules.capacity(device);
        }
        @Override public void onInserted(ItemStack device) {
            // Re-clamps stored energy on insertion and, like the module-change hook below,
            // regardless of side.
            CoilEnergy.clamp(device);
        }
        @Override public void onModulesChanged(ItemStack device, boolean clientSide) {
            CoilEnergy.clamp(device);
        }
        @Override public boolean serverTick(ItemStack device, Context context) {
            // No core or no grid means no charging this tick.
            if (!CoilModules.hasCore(device) || context.grid() == null) {
                return false;
            }
            // The copy taken before charging lets the return value report whether the stack
            // actually changed.
            ItemStack before = device.copy();
            // The block entity at the workbench position must be an action host, which becomes the
            // source for the grid draw; otherwise nothing is charged.
            if (context.level().getBlockEntity(context.pos())
                    instanceof IActionHost host) {
                CoilEnergy.charge(device, context.grid(), IActionSource.ofMachine(host));
                return !ItemStack.matches(before, device);
            }
            return false;
        }
    }
}

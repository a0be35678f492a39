// Stand-in for AE2LT's LightningCollectorBlockEntity: the grid machine that captures lightning
// strikes into the ME network, holding one installed crystal whose registered behaviour sees each
// capture.
package com.moakiee.ae2lt.blockentity;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.moakiee.ae2lt.api.event.LightningCaptureCompletedEvent;
import com.moakiee.ae2lt.api.event.LightningCollectedEvent;
import com.moakiee.ae2lt.api.lightning.LightningTier;
import com.moakiee.ae2lt.api.lightning.collector.CollectorCrystalApi;
import com.moakiee.ae2lt.api.lightning.collector.CollectorCrystalBehavior;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.ItemStackHandler;

public class LightningCollectorBlockEntity extends AENetworkedBlockEntity {
    /** The HV one strike yields before the crystal's preview changes it. */
    private static final CollectorCrystalBehavior.OutputRange BASE_OUTPUT = new CollectorCrystalBehavior.OutputRange(1, 4);
    /** Ticks after a capture before the next one can happen. */
    private static final long COOLDOWN = 20L;

    private final ItemStackHandler inventory = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            saveChanges();
        }
    };
    private long nextCapture;

    public LightningCollectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.LIGHTNING_COLLECTOR_ENTITY.get(), pos, state);
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public ItemStack getInstalledCrystal() {
        return inventory.getStackInSlot(0);
    }

    /**
     * Captures one strike: unless cooling down, inactive or cancelled, inserts the yield as HV into
     * the grid; when the grid took some, the installed crystal's behaviour sees the capture (its
     * result replaces the crystal only while the slot still holds that crystal) and the completion
     * event follows. Returns whether the grid took any lightning.
     */
    public boolean captureLightning(boolean naturalWeather) {
        IGridNode node = getMainNode().getNode();
        if (!(level instanceof ServerLevel server) || server.getGameTime() < nextCapture || node == null || !node.isActive()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new LightningCollectedEvent(worldPosition)).isCanceled()) {
            return false;
        }
        ItemStack crystal = getInstalledCrystal();
        CollectorCrystalBehavior behavior = CollectorCrystalApi.find(crystal);
        CollectorCrystalBehavior.OutputRange range = behavior == null ? BASE_OUTPUT
                : behavior.preview(crystal, LightningTier.HIGH_VOLTAGE, BASE_OUTPUT);
        long amount = range.min() + server.random.nextInt((int) Math.max(1L, range.max() - range.min() + 1));
        long inserted = node.getGrid().getStorageService().getInventory().insert(LightningKey.HIGH_VOLTAGE, amount,
                Actionable.MODULATE, IActionSource.ofMachine(this));
        if (inserted <= 0) {
            return false;
        }
        nextCapture = server.getGameTime() + COOLDOWN;
        if (behavior != null) {
            ItemStack result = behavior.onCaptured(new CollectorCrystalBehavior.Capture(server, worldPosition, naturalWeather,
                    inserted, this::getInstalledCrystal), crystal);
            if (result != crystal && getInstalledCrystal() == crystal) {
                inventory.setStackInSlot(0, result);
            }
        }
        NeoForge.EVENT_BUS.post(new LightningCaptureCompletedEvent(server, worldPosition));
        return true;
    }
}

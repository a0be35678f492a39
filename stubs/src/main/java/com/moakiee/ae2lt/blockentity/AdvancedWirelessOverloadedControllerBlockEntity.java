// Stand-in for AE2LT's AdvancedWirelessOverloadedControllerBlockEntity: a grid node that transmits a
// wireless frequency; hosts bound to the frequency connect to its grid.
package com.moakiee.ae2lt.blockentity;

import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.moakiee.ae2lt.api.frequency.TransmitterInfo;
import com.moakiee.ae2lt.grid.WirelessFrequencyManager;
import com.moakiee.ae2lt.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Registers its place as its frequency's transmitter on ready and in setFrequency, which
 * unregisters the old frequency first; removal unregisters too. Loading sets only the field,
 * leaving registration to onReady.
 */
public class AdvancedWirelessOverloadedControllerBlockEntity extends AENetworkedBlockEntity {
    private int frequency = -1;

    public AdvancedWirelessOverloadedControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.ADVANCED_WIRELESS_OVERLOADED_CONTROLLER_ENTITY.get(), pos, state);
    }

    public int getFrequency() {
        return frequency;
    }

    /** Transmits that frequency from here (-1 for none), in place of the one before. */
    public void setFrequency(int frequency) {
        stopTransmitting();
        this.frequency = Math.max(-1, frequency);
        startTransmitting();
        saveChanges();
    }

    private TransmitterInfo here() {
        return level == null ? null : new TransmitterInfo(level.dimension(), worldPosition);
    }

    private void startTransmitting() {
        if (frequency >= 0 && here() != null && !level.isClientSide) {
            WirelessFrequencyManager.get().setTransmitter(frequency, here());
        }
    }

    private void stopTransmitting() {
        if (frequency >= 0 && here() != null) {
            WirelessFrequencyManager.get().removeTransmitter(frequency, here());
        }
    }

    @Override
    public void onReady() {
        super.onReady();
        startTransmitting();
    }

    @Override
    public void setRemoved() {
        stopTransmitting();
        super.setRemoved();
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("FrequencyId", frequency);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        frequency = tag.contains("FrequencyId") ? tag.getInt("FrequencyId") : -1;
    }
}

// Stand-in for AE2LT's FrequencyBindingAccess: one host's binding to a wireless frequency, with its
// lifecycle hooks, saved state and memory-card settings.
package com.moakiee.ae2lt.api.frequency;

import java.util.function.Consumer;

import appeng.api.networking.IGridNodeListener;
import appeng.util.SettingsFrom;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

public interface FrequencyBindingAccess {
    /** Key of the binding's entry in exported settings (the item's custom data). */
    String SETTINGS_KEY = "ae2lt:frequency";

    /** The bound frequency, or -1 when unbound. */
    int getFrequencyId();

    void setFrequency(int frequency);

    void clearFrequency();

    boolean isConnected();

    void serverTick();

    void onReady();

    void setRemoved();

    void clearRemoved();

    void onMainNodeStateChanged(IGridNodeListener.State reason);

    void save(CompoundTag tag);

    void load(CompoundTag tag);

    int getGridUsedChannels();

    int getGridMaxChannels();

    /**
     * Writes the bound frequency into the exported settings; extra receives the entry before it
     * is stored, to add to it. While unbound the entry has no frequency, and nothing is written
     * unless extra added something.
     */
    default void exportMemorySettings(SettingsFrom mode, DataComponentMap.Builder builder,
            Consumer<CompoundTag> extra) {
        CompoundTag entry = new CompoundTag();
        if (getFrequencyId() >= 0) {
            entry.putInt("FrequencyId", getFrequencyId());
        }
        extra.accept(entry);
        if (entry.isEmpty()) {
            return;
        }
        CompoundTag custom = builder.build().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        custom.put(SETTINGS_KEY, entry);
        builder.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
    }

    /** Binds to the frequency found in the settings, if any, and hands extra the entry read. */
    default void importMemorySettings(SettingsFrom mode, DataComponentMap settings,
            Consumer<CompoundTag> extra) {
        CustomData custom = settings.get(DataComponents.CUSTOM_DATA);
        if (custom == null) {
            return;
        }
        CompoundTag entry = custom.copyTag().getCompound(SETTINGS_KEY);
        if (entry.isEmpty()) {
            return;
        }
        if (entry.contains("FrequencyId")) {
            setFrequency(entry.getInt("FrequencyId"));
        }
        extra.accept(entry);
    }
}

// Stand-in for AE2's ConfigManager: registered settings with their values, saved by name; a change
// calls the listener.
package appeng.util;

import appeng.api.config.Setting;
import appeng.api.util.IConfigManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class ConfigManager implements IConfigManager {
    private final Map<Setting<?>, Enum<?>> settings = new LinkedHashMap<>();
    private final Runnable listener;

    public ConfigManager(Runnable listener) {
        this.listener = listener;
    }

    public <T extends Enum<T>> void registerSetting(Setting<T> setting, T defaultValue) {
        settings.put(setting, defaultValue);
    }

    @Override
    public <T extends Enum<T>> T getSetting(Setting<T> setting) {
        Enum<?> value = settings.get(setting);
        if (value == null) {
            throw new IllegalArgumentException("setting not registered: " + setting.name());
        }
        return setting.enumClass().cast(value);
    }

    @Override
    public <T extends Enum<T>> void putSetting(Setting<T> setting, T value) {
        if (!settings.containsKey(setting)) {
            throw new IllegalArgumentException("setting not registered: " + setting.name());
        }
        if (settings.put(setting, value) != value) {
            listener.run();
        }
    }

    public void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        settings.forEach((setting, value) -> tag.putString(setting.name(), value.name()));
    }

    /** Unknown names keep the current value. */
    public void readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        for (Map.Entry<Setting<?>, Enum<?>> entry : settings.entrySet()) {
            if (tag.contains(entry.getKey().name())) {
                read(entry, tag.getString(entry.getKey().name()));
            }
        }
    }

    private static <T extends Enum<T>> void read(Map.Entry<Setting<?>, Enum<?>> entry, String name) {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) entry.getKey().enumClass();
        try {
            // This sets the value straight in the map, so loading never calls the listener; in
            // AE2, loading goes through putSetting, which calls the listener when the value
            // changes.
            entry.setValue(Enum.valueOf(type, name));
        } catch (IllegalArgumentException unknown) {
            // keeps the current value
        }
    }
}

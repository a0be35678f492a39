// Stand-in for AE2LT's DeviceStatusModel: what the device hub shows about one device, its core,
// power, installed modules and configurable settings.
package com.moakiee.ae2lt.menu.hub;

import java.util.List;

public record DeviceStatusModel(String name, boolean hasCore, boolean powered, List<ModuleInfo> modules,
        int selected, List<ModuleConfigInfo> configs) {
    /** An installed module: its name key, how many are installed, and whether it is active. */
    public record ModuleInfo(String nameKey, int count, boolean active) {}

    /** One setting: its id, its label, its current value, and whether it may be changed now. */
    public record ModuleConfigInfo(String id, String label, String value, boolean editable) {}

    public DeviceStatusModel {
        modules = List.copyOf(modules);
        configs = List.copyOf(configs);
    }
}

package dev.miveza.compat;

import com.moakiee.ae2lt.menu.hub.DeviceStatusModel;

import java.util.List;

/** Builds the device hub's status model for a coil. */
public final class CoilStatusFactory {
    private CoilStatusFactory() {
    }

    /**
     * name is the coil's shown name; selected is the selected module row; configs are the seven
     * setting rows of CoilConfiguration.
     */
    public static DeviceStatusModel create(String name, boolean hasCore, boolean powered,
                                           List<DeviceStatusModel.ModuleInfo> modules, int selected,
                                           List<DeviceStatusModel.ModuleConfigInfo> configs) {
        return new DeviceStatusModel(name, hasCore, powered, List.copyOf(modules), selected, List.copyOf(configs));
    }
}

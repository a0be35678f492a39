/*
 * Reads every workstation setting from MachineSettings into one immutable record, so a caller
 * works from a single consistent set of values. The slot and tank capacities can also be read on
 * their own through static helpers, which capture reuses.
 */
package dev.miveza.workstation;

import dev.miveza.config.MachineSettings;

// Snapshot of the workstation machine settings.
record WorkstationSettings(
    long laserThreshold,
    int maxParallel,
    int cycleTicks,
    int slotCapacity,
    int tankCapacity,
    int itemExportLimit,
    int fluidExportLimit
) {
    /**
     * Each call reads the current configuration, and the record's fields are final, so a snapshot
     * taken earlier keeps its old values after a settings change.
     */
    static WorkstationSettings capture() {
        return new WorkstationSettings(
            MachineSettings.longValue(MachineSettings.WORKSTATION_LASER_THRESHOLD),
            MachineSettings.intValue(MachineSettings.WORKSTATION_MAX_PARALLEL),
            MachineSettings.intValue(MachineSettings.WORKSTATION_CYCLE_TICKS),
            slotLimit(),
            tankLimit(),
            MachineSettings.intValue(MachineSettings.WORKSTATION_ITEM_EXPORT_LIMIT),
            MachineSettings.intValue(MachineSettings.WORKSTATION_FLUID_EXPORT_LIMIT)
        );
    }

    static int slotLimit() {
        return MachineSettings.intValue(MachineSettings.WORKSTATION_SLOT_CAPACITY);
    }

    static int tankLimit() {
        return MachineSettings.intValue(MachineSettings.WORKSTATION_TANK_CAPACITY);
    }
}

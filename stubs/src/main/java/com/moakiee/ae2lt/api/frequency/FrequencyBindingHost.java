// Stand-in for AE2LT's FrequencyBindingHost: a networked block entity that can be bound to a
// wireless frequency through the binding it owns.
package com.moakiee.ae2lt.api.frequency;

import appeng.blockentity.grid.AENetworkedBlockEntity;

public interface FrequencyBindingHost {
    AENetworkedBlockEntity getFrequencyBindingBlockEntity();

    FrequencyBindingAccess getFrequencyBindingAccess();

    /** Called when the binding's saved state changed. */
    void saveFrequencyBindingChanges();

    /** Called when the binding's state shown to clients changed. */
    void markFrequencyBindingForUpdate();

    /** The bound frequency, or -1 when unbound. */
    default int getFrequencyId() {
        return getFrequencyBindingAccess().getFrequencyId();
    }

    /** Whether the binding reaches its frequency's grid. */
    default boolean isFrequencyConnected() {
        return getFrequencyBindingAccess().isConnected();
    }
}

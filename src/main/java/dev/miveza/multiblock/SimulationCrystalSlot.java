/*
 * A crystal slot whose visibility is switched through its active flag while it stays enabled.
 */
package dev.miveza.multiblock;

import appeng.api.inventories.InternalInventory;
import appeng.menu.slot.AppEngSlot;

public class SimulationCrystalSlot extends AppEngSlot {
    public SimulationCrystalSlot(final InternalInventory inventory, final int slot) {
        super(inventory, slot);
    }

    public void setVisible(final boolean visible) {
        setActive(visible);
        setSlotEnabled(true);
    }
}

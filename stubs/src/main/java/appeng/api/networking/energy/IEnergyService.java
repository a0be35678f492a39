// Stand-in for AE2's IEnergyService: a grid's power, the sum of what its power storages hold, which
// a machine draws from.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergyService {
    double getStoredPower();

    /** Draws up to amount from the grid's power storages in turn and returns what was drawn. */
    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);
}

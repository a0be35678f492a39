// Stand-in for AE2's IAEPowerStorage: a grid node service that stores power (an energy cell); a
// grid is powered while one of its nodes' power storages holds some.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IAEPowerStorage {
    double getAECurrentPower();

    /** Draws up to amount (scaled by the multiplier) and returns what was drawn, unscaled. */
    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);
}

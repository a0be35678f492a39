// Stand-in for AE2LT's LightningTier: the two voltages that lightning is kept at in ME storage.
package com.moakiee.ae2lt.api.lightning;

public enum LightningTier {
    HIGH_VOLTAGE,
    EXTREME_HIGH_VOLTAGE
}

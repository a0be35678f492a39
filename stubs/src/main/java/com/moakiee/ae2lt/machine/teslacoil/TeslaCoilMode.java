// Stand-in for AE2LT's TeslaCoilMode: what the Tesla coil makes, high voltage lightning from
// overload crystal dust or extreme high voltage from high voltage lightning.
package com.moakiee.ae2lt.machine.teslacoil;

public enum TeslaCoilMode {
    HIGH_VOLTAGE,
    EXTREME_HIGH_VOLTAGE
}

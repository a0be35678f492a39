// Stand-in for AE2LT's DeviceEnergyBuffer: the FE store of a handheld device, as the device's
// item provides it.
package com.moakiee.ae2lt.device.energy;

public interface DeviceEnergyBuffer {
}

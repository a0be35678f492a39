// Stand-in for AE2's IEnergyService: a grid's power, the sum of what its power storages hold.
package appeng.api.networking.energy;

public interface IEnergyService {
    double getStoredPower();
}

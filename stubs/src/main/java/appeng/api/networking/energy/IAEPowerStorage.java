// Stand-in for AE2's IAEPowerStorage: a grid node service that stores power (an energy cell); a
// grid is powered while one of its nodes' power storages holds some.
package appeng.api.networking.energy;

public interface IAEPowerStorage {
    double getAECurrentPower();
}

// Stand-in for AE2LT's Tesla coil energy storage: the FE buffer the coil pays its processing steps
// from, counted in long.
package com.moakiee.ae2lt.machine.teslacoil;

public final class TeslaCoilEnergyStorage {
    private final long capacity;
    private final Runnable onChange;
    private long stored;

    public TeslaCoilEnergyStorage(long capacity, Runnable onChange) {
        this.capacity = capacity;
        this.onChange = onChange;
    }

    /** Returns what was (or would be) taken, up to the free capacity. */
    public int receiveEnergy(int amount, boolean simulate) {
        long received = Math.max(0L, Math.min(amount, capacity - stored));
        if (!simulate && received > 0) {
            stored += received;
            onChange.run();
        }
        return (int) received;
    }

    /** Takes exactly that amount, or nothing when less is stored. */
    public boolean extractExactly(long amount) {
        if (amount < 0 || amount > stored) return false;
        stored -= amount;
        if (amount > 0) onChange.run();
        return true;
    }

    public long getStoredEnergyLong() {
        return stored;
    }

    public void setStoredEnergy(long energy) {
        stored = Math.clamp(energy, 0L, capacity);
    }
}

// Stand-in for AE2LT's TargetAccess: an energy target that FE can be sent into.
package com.moakiee.ae2lt.logic.energy;

public interface TargetAccess {
    /** Returns the FE that would be taken. */
    long simulateReceive(long amount);

    /** Returns the FE taken. */
    long receive(long amount);
}

// Stand-in for AE2LT's WirelessFrequency: one wireless frequency, known by its id.
package com.moakiee.ae2lt.grid;

public final class WirelessFrequency {
    private final int id;

    WirelessFrequency(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

// Stand-in for AE2LT's FrequencySecurityLevel: who may use a wireless frequency.
package com.moakiee.ae2lt.grid;

public enum FrequencySecurityLevel {
    /** Anyone may bind to the frequency. */
    PUBLIC
}

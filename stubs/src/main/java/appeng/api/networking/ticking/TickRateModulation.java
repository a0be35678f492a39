// Stand-in for AE2's TickRateModulation: what a ticking grid machine asks of its next tick.
package appeng.api.networking.ticking;

public enum TickRateModulation {
    /** Nothing to do until something changes. */
    SLEEP,
    /** Waiting on something; ask again later. */
    SLOWER,
    /** Work is going on; tick again as soon as possible. */
    URGENT
}

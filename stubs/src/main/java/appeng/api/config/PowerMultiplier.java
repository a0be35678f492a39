// Stand-in for AE2's PowerMultiplier: the factor by which an amount of AE power is scaled when it
// is drawn from an energy store.
package appeng.api.config;

public enum PowerMultiplier {
    ONE(1.0);

    public final double multiplier;

    PowerMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }
}

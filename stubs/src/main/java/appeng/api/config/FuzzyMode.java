// Stand-in for AE2's FuzzyMode: how far two damaged variants of an item may differ and still match,
// as a percentage of durability that splits "used" from "fresh"; IGNORE_ALL matches any damage.
package appeng.api.config;

public enum FuzzyMode {
    IGNORE_ALL(-1),
    PERCENT_99(99),
    PERCENT_75(75),
    PERCENT_50(50),
    PERCENT_25(25);

    public final int percentage;

    FuzzyMode(int percentage) {
        this.percentage = percentage;
    }

    /** The damage at which an item counts as past this mode's split. */
    public int calculateBreakPoint(int maxDamage) {
        return percentage * maxDamage / 100;
    }
}

// Stand-in for AE2LT's OverloadProcessingRecipeMatch: how an overload-processing recipe is served
// by a machine's input slots, the count each slot gives to that many parallel crafts.
package com.moakiee.ae2lt.machine.overloadfactory.recipe;

public final class OverloadProcessingRecipeMatch {
    private final int parallel;
    private final int[] consumption;

    public OverloadProcessingRecipeMatch(int parallel, int[] consumption) {
        this.parallel = parallel;
        this.consumption = consumption.clone();
    }

    public int parallel() {
        return parallel;
    }

    /** 0 for a slot the recipe takes nothing from. */
    public int getConsumptionForSlot(int slot) {
        return slot < consumption.length ? consumption[slot] : 0;
    }
}

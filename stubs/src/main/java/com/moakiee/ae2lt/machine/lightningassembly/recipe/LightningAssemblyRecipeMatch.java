// Stand-in for AE2LT's LightningAssemblyRecipeMatch: how a lightning assembly recipe is served by
// the chamber's material slots, the count each slot gives to one assembly.
package com.moakiee.ae2lt.machine.lightningassembly.recipe;

public final class LightningAssemblyRecipeMatch {
    private final int[] consumption;

    public LightningAssemblyRecipeMatch(int[] consumption) {
        this.consumption = consumption.clone();
    }

    /** 0 for a slot the recipe takes nothing from. */
    public int getConsumptionForSlot(int slot) {
        return slot < consumption.length ? consumption[slot] : 0;
    }
}

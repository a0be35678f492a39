// Stand-in for AE2LT's LightningAssemblyChamberInventory: the lightning assembly chamber's nine
// material slots.
package com.moakiee.ae2lt.machine.lightningassembly;

import net.neoforged.neoforge.items.ItemStackHandler;

public class LightningAssemblyChamberInventory extends ItemStackHandler {
    public static final int INPUT_SLOTS = 9;

    private final Runnable onChange;

    /** onChange, when not null, runs after every change of a slot. */
    public LightningAssemblyChamberInventory(Runnable onChange) {
        super(INPUT_SLOTS);
        this.onChange = onChange;
    }

    @Override
    protected void onContentsChanged(int slot) {
        if (onChange != null) onChange.run();
    }
}

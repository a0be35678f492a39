// Stand-in for AE2LT's OverloadProcessingFactoryInventory: the overload processing factory's item
// slots, ten input slots (0 to 9) followed by three output slots (10 to 12).
package com.moakiee.ae2lt.machine.overloadfactory;

import net.neoforged.neoforge.items.ItemStackHandler;

public class OverloadProcessingFactoryInventory extends ItemStackHandler {
    public static final int INPUT_SLOTS = 10;
    public static final int FIRST_OUTPUT_SLOT = INPUT_SLOTS;
    public static final int OUTPUT_SLOTS = 3;

    private final Runnable onChange;

    /** onChange, when not null, runs after every change of a slot. */
    public OverloadProcessingFactoryInventory(Runnable onChange) {
        super(INPUT_SLOTS + OUTPUT_SLOTS);
        this.onChange = onChange;
    }

    @Override
    protected void onContentsChanged(int slot) {
        if (onChange != null) onChange.run();
    }
}

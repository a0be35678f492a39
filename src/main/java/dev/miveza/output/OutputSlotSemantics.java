/*
 * Registers at class load two indexed groups of four AE2 slot semantics, one for config slots and
 * one for storage slots, so a menu can address each position by index 0 to 3; the class has no
 * instances.
 */
package dev.miveza.output;

import appeng.menu.SlotSemantic;
import appeng.menu.SlotSemantics;

public final class OutputSlotSemantics {
    public static final SlotSemantic[] CONFIG = {
            SlotSemantics.register("LTS_OUTPUT_CONFIG_0", false),
            SlotSemantics.register("LTS_OUTPUT_CONFIG_1", false),
            SlotSemantics.register("LTS_OUTPUT_CONFIG_2", false),
            SlotSemantics.register("LTS_OUTPUT_CONFIG_3", false)
    };

    public static final SlotSemantic[] STORAGE = {
            SlotSemantics.register("LTS_OUTPUT_STORAGE_0", false),
            SlotSemantics.register("LTS_OUTPUT_STORAGE_1", false),
            SlotSemantics.register("LTS_OUTPUT_STORAGE_2", false),
            SlotSemantics.register("LTS_OUTPUT_STORAGE_3", false)
    };

    private OutputSlotSemantics() {
    }
}

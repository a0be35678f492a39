package dev.miveza.tool;

import net.minecraft.world.item.ItemStack;

/** The coil as a configuration tool for machine frames. */
public final class CoilWrench {
    private CoilWrench() {
    }

    /** True for a coil with the wrench module installed and the wrench switched on. */
    public static boolean active(ItemStack stack) {
        return CoilModules.isCoil(stack)
                && CoilModules.has(stack, CoilModuleItem.Type.WRENCH)
                && CoilSettings.read(stack).wrench();
    }
}

package dev.miveza.tool;

import dev.miveza.ModContent;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * The coil's core and installed modules: the coil's own modules (CoilModuleItem) and AE2LT's
 * energy module, which raises the FE capacity.
 */
public final class CoilModules {
    private static final String ISSUE = "The coil works";

    private CoilModules() {
    }

    public static boolean isCoil(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModContent.COIL.get());
    }

    /** Whether a module of this type is installed in the coil. */
    public static boolean has(ItemStack stack, CoilModuleItem.Type type) {
        throw new UnsupportedOperationException(ISSUE);
    }

    /** The installed modules, one stack each. */
    public static List<ItemStack> entries(ItemStack stack) {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static boolean hasCore(ItemStack stack) {
        throw new UnsupportedOperationException(ISSUE);
    }

    /** The installed core, or empty. */
    public static ItemStack core(ItemStack stack) {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static void setCore(ItemStack stack, ItemStack core) {
        throw new UnsupportedOperationException(ISSUE);
    }

    /** The module's type id: "" for a stack that is no module, "energy" for AE2LT's energy module. */
    public static String typeId(ItemStack module) {
        throw new UnsupportedOperationException(ISSUE);
    }

    public static boolean canInstall(ItemStack stack, ItemStack module) {
        throw new UnsupportedOperationException(ISSUE);
    }

    /** Installs one of the module; the input stack is not shrunk. */
    public static boolean install(ItemStack stack, ItemStack module) {
        throw new UnsupportedOperationException(ISSUE);
    }

    /** Removes the module with this type id and returns it, or empty when none is installed. */
    public static ItemStack uninstall(ItemStack stack, String id) {
        throw new UnsupportedOperationException(ISSUE);
    }

    /**
     * The FE capacity, read live from the settings: the base capacity, raised by an energy module
     * and clamped to the capacity limit.
     */
    public static long capacity(ItemStack stack) {
        throw new UnsupportedOperationException(ISSUE);
    }
}

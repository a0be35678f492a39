/*
 * Maps numbered actions 0 to 6 onto single fields of a coil's settings, both to change one field
 * and to read it back as an int. A change needs the coil to carry the matching module and a value
 * in that action's range. It then rebuilds the whole settings record with just the one field
 * replaced.
 */
package dev.miveza.tool;

import dev.miveza.ModContent;

import net.minecraft.world.item.ItemStack;

public final class CoilConfiguration {
    private CoilConfiguration() {}

    public static boolean apply(ItemStack stack, int action, int value) {
        // Actions 5 and 6 both fall to the default branch and so both need the WRENCH module.
        // Actions 1 and 2 both need EFFICIENCY.
        if (!CoilModules.isCoil(stack) || action < 0 || action > 6) return false;
        var module = switch (action) {
            case 0 -> CoilModuleItem.Type.EXTREME;
            case 1, 2 -> CoilModuleItem.Type.EFFICIENCY;
            case 3 -> CoilModuleItem.Type.FORTUNE;
            case 4 -> CoilModuleItem.Type.SILK;
            default -> CoilModuleItem.Type.WRENCH;
        };
        // Actions 0, 1, 4 and 5 are on/off switches with a maximum of 1, where only a value of 1
        // turns them on. Efficiency level goes up to 10, fortune up to 5 and wrench mode up to 7.
        int max = switch (action) {
            case 2 -> 10;
            case 3 -> 5;
            case 6 -> 7;
            default -> 1;
        };
        // Example: action 3 with value 4 passes only if the FORTUNE module is present, since 4 is
        // within 0 to 5. It then stores fortune 4 and copies every other field unchanged.
        if (!CoilModules.has(stack, module) || value < 0 || value > max) return false;
        var old = CoilSettings.read(stack);
        stack.set(ModContent.COIL_SETTINGS.get(), new CoilSettings(
                action == 0 ? value == 1 : old.extreme(),
                action == 1 ? value == 1 : old.efficiencyEnabled(),
                action == 2 ? value : old.efficiency(),
                action == 3 ? value : old.fortune(),
                action == 4 ? value == 1 : old.silk(),
                action == 5 ? value == 1 : old.wrench(),
                action == 6 ? value : old.wrenchMode()
        ));
        return true;
    }

    /**
     * The inverse of `apply`: switches read as 0 or 1, and an unknown action gives 0 rather than
     * failing.
     */
    public static int value(CoilSettings s, int action) {
        return switch (action) {
            case 0 -> s.extreme() ? 1 : 0;
            case 1 -> s.efficiencyEnabled() ? 1 : 0;
            case 2 -> s.efficiency();
            case 3 -> s.fortune();
            case 4 -> s.silk() ? 1 : 0;
            case 5 -> s.wrench() ? 1 : 0;
            case 6 -> s.wrenchMode();
            default -> 0;
        };
    }
}

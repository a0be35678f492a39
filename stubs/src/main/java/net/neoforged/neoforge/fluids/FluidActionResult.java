// Stand-in for NeoForge's FluidActionResult: whether moving fluid with a held container worked,
// and the stack the container became.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.item.ItemStack;

public final class FluidActionResult {
    public static final FluidActionResult FAILURE = new FluidActionResult(false, ItemStack.EMPTY);

    private final boolean success;
    private final ItemStack result;

    public FluidActionResult(ItemStack result) {
        this(true, result);
    }

    private FluidActionResult(boolean success, ItemStack result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public ItemStack getResult() {
        return result;
    }
}

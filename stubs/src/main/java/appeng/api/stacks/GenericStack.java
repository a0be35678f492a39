// Stand-in for AE2's GenericStack: a key with an amount.
package appeng.api.stacks;

import net.neoforged.neoforge.fluids.FluidStack;

public record GenericStack(AEKey what, long amount) {
    /** Null for an empty fluid stack. */
    public static GenericStack fromFluidStack(FluidStack stack) {
        return stack.isEmpty() ? null : new GenericStack(AEFluidKey.of(stack), stack.getAmount());
    }
}

// Stand-in for AE2's AEFluidKey: a fluid together with its components, without an amount.
package appeng.api.stacks;

import net.neoforged.neoforge.fluids.FluidStack;

public final class AEFluidKey extends AEKey {
    /** A copy holding one unit; never handed out, so it cannot change. */
    private final FluidStack stack;

    private AEFluidKey(FluidStack stack) {
        this.stack = stack;
    }

    /** Null for an empty stack. */
    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : new AEFluidKey(stack.copyWithAmount(1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEFluidKey key && FluidStack.isSameFluidSameComponents(stack, key.stack);
    }

    @Override
    public int hashCode() {
        return stack.getFluid().hashCode();
    }

    @Override
    public String toString() {
        return "AEFluidKey[" + stack + "]";
    }
}

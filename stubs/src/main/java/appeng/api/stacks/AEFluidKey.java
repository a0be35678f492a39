// Stand-in for AE2's AEFluidKey: a fluid together with its components, without an amount.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Keys a fluid stack cut to one unit, equal when fluid and components match, and saved under a
 * stack subtag; the hash covers the fluid alone.
 */
public final class AEFluidKey extends AEKey {
    /** A bucket is 1000 units. */
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "f"), 8000, 1000) {
        @Override
        public AEKey loadKey(HolderLookup.Provider registries, CompoundTag tag) {
            return of(FluidStack.parseOptional(registries, tag.getCompound("stack")));
        }
    };

    /** A copy holding one unit; never handed out, so it cannot change. */
    private final FluidStack stack;

    private AEFluidKey(FluidStack stack) {
        this.stack = stack;
    }

    public static AEFluidKey of(Fluid fluid) {
        return of(new FluidStack(fluid, 1));
    }

    /** Null for an empty stack. */
    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : new AEFluidKey(stack.copyWithAmount(1));
    }

    public FluidStack toStack(int amount) {
        return stack.copyWithAmount(amount);
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    protected void writeFields(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("stack", stack.save(registries));
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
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

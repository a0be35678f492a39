// Stand-in for NeoForge's FluidTank: one tank holding a single fluid up to its capacity.
package net.neoforged.neoforge.fluids.capability.templates;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {
    private FluidStack fluid = FluidStack.EMPTY;
    private int capacity;

    public FluidTank(int capacity) {
        this.capacity = capacity;
    }

    public int getCapacity() {
        return capacity;
    }

    public FluidTank setCapacity(int capacity) {
        this.capacity = capacity;
        return this;
    }

    /** The held stack itself, not a copy. */
    public FluidStack getFluid() {
        return fluid;
    }

    public int getFluidAmount() {
        return fluid.getAmount();
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    /** Replaces the contents as they are: neither the capacity nor onContentsChanged applies. */
    public void setFluid(FluidStack stack) {
        this.fluid = stack;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return fluid;
    }

    @Override
    public int getTankCapacity(int tank) {
        return getCapacity();
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(0, resource)) return 0;
        if (!fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, resource)) return 0;
        int filled = Math.min(Math.max(0, getCapacity() - fluid.getAmount()), resource.getAmount());
        if (filled > 0 && action == FluidAction.EXECUTE) {
            fluid = resource.copyWithAmount(fluid.getAmount() + filled);
            onContentsChanged();
        }
        return filled;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(fluid, resource)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(fluid.getAmount(), maxDrain);
        if (drained <= 0) return FluidStack.EMPTY;
        FluidStack out = fluid.copyWithAmount(drained);
        if (action == FluidAction.EXECUTE) {
            int left = fluid.getAmount() - drained;
            fluid = left > 0 ? fluid.copyWithAmount(left) : FluidStack.EMPTY;
            onContentsChanged();
        }
        return out;
    }

    /** Called after every fill or drain that changed the contents. */
    protected void onContentsChanged() {}

    /** Writes the held fluid's fields into the tag (nothing for an empty tank) and returns it. */
    public CompoundTag writeToNBT(HolderLookup.Provider registries, CompoundTag tag) {
        if (!fluid.isEmpty()) {
            Tag saved = fluid.save(registries);
            tag.merge((CompoundTag) saved);
        }
        return tag;
    }

    /** Takes the fluid saved in the tag, the capacity left as it is. */
    public FluidTank readFromNBT(HolderLookup.Provider registries, CompoundTag tag) {
        setFluid(FluidStack.parseOptional(registries, tag));
        return this;
    }
}

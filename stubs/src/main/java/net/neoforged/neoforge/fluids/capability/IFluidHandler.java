// Stand-in for NeoForge's IFluidHandler: numbered tanks that fluid can be filled into and drained
// from, each call either only simulated or carried out.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills in what it can of the offered fluid; returns the amount taken (or that would be). */
    int fill(FluidStack resource, FluidAction action);

    /** Drains up to the offered amount of exactly that fluid; returns what came out. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to that amount of whatever fluid is held; returns what came out. */
    FluidStack drain(int maxDrain, FluidAction action);

    enum FluidAction {
        EXECUTE,
        SIMULATE;

        public boolean simulate() {
            return this == SIMULATE;
        }
    }
}

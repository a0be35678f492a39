// Stand-in for AE2's MultiCraftingTracker: one crafting link per slot of a requester. This host has
// no crafting CPUs, so no request begins a job and the tracker never holds a link.
package appeng.helpers;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.google.common.collect.ImmutableSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public final class MultiCraftingTracker {
    public MultiCraftingTracker(ICraftingRequester owner, int size) {
    }

    /** Returns whether a job for the slot was begun: never, as no crafting CPU can take one. */
    public boolean handleCrafting(int slot, AEKey what, long amount, Level level, ICraftingService service,
                                  IActionSource source) {
        return false;
    }

    public ImmutableSet<ICraftingLink> getRequestedJobs() {
        return ImmutableSet.of();
    }

    /** No link is held, so none is let go. */
    public void jobStateChange(ICraftingLink link) {
    }

    /** No link is held, so nothing is saved. */
    public void writeToNBT(CompoundTag tag) {
    }

    public void readFromNBT(CompoundTag tag) {
    }
}

// Stand-in for AE2's MultiCraftingTracker: one crafting link per slot of a requester. This host has
// no crafting CPUs, so a request for a craftable key cannot begin a job and no link is ever made.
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
    private final ICraftingRequester owner;
    private final ICraftingLink[] links;

    public MultiCraftingTracker(ICraftingRequester owner, int size) {
        this.owner = owner;
        this.links = new ICraftingLink[size];
    }

    /** Returns whether a job for the slot was begun. */
    public boolean handleCrafting(int slot, AEKey what, long amount, Level level, ICraftingService service,
                                  IActionSource source) {
        if (slot < 0 || slot >= links.length || what == null || amount <= 0 || level == null || service == null) {
            return false;
        }
        ICraftingLink link = links[slot];
        if (link != null && !link.isDone() && !link.isCanceled()) {
            return false;
        }
        links[slot] = null;
        // Craftable or not, no crafting CPU can take the job here.
        return false;
    }

    public ImmutableSet<ICraftingLink> getRequestedJobs() {
        ImmutableSet.Builder<ICraftingLink> jobs = ImmutableSet.builder();
        for (ICraftingLink link : links) {
            if (link != null) {
                jobs.add(link);
            }
        }
        return jobs.build();
    }

    public void jobStateChange(ICraftingLink link) {
        for (int slot = 0; slot < links.length; slot++) {
            if (links[slot] == link) {
                links[slot] = null;
            }
        }
    }

    /** No link outlives the running game here, so nothing is saved. */
    public void writeToNBT(CompoundTag tag) {
    }

    public void readFromNBT(CompoundTag tag) {
    }
}

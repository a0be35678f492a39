// Stand-in for AE2's ICraftingRequester: a machine that asks its grid to craft and receives the
// results of its own jobs.
package appeng.api.networking.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEKey;

import com.google.common.collect.ImmutableSet;

public interface ICraftingRequester extends IActionHost {
    ImmutableSet<ICraftingLink> getRequestedJobs();

    /** Returns how much of the result was taken. */
    long insertCraftedItems(ICraftingLink link, AEKey what, long amount, Actionable mode);

    void jobStateChange(ICraftingLink link);
}

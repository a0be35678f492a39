// Stand-in for AE2's ICraftingService: a grid's crafting; it can craft a key when one of its nodes
// offers a pattern for it.
package appeng.api.networking.crafting;

import appeng.api.stacks.AEKey;

public interface ICraftingService {
    boolean isCraftable(AEKey what);
}

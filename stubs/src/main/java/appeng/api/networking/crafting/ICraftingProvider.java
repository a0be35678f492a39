// Stand-in for AE2's ICraftingProvider: a grid node service offering patterns; here, the keys it
// can craft.
package appeng.api.networking.crafting;

import appeng.api.stacks.AEKey;

import java.util.Set;

public interface ICraftingProvider {
    Set<AEKey> getCraftables();
}

// Stand-in for AE2's IGrid: a set of grid nodes joined by connections.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;

import java.util.Set;

public interface IGrid {
    IStorageService getStorageService();

    ICraftingService getCraftingService();

    IEnergyService getEnergyService();

    Set<IGridNode> getNodes();
}

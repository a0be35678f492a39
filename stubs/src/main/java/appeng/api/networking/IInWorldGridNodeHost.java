// Stand-in for AE2's IInWorldGridNodeHost: something in the world that offers a grid node toward
// its sides, so that nodes on adjacent blocks connect.
package appeng.api.networking;

import appeng.api.util.AECableType;

import net.minecraft.core.Direction;

public interface IInWorldGridNodeHost {
    /** The node exposed toward that side, or null. */
    IGridNode getGridNode(Direction dir);

    default AECableType getCableConnectionType(Direction dir) {
        return AECableType.GLASS;
    }
}

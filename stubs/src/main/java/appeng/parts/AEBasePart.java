// Stand-in for AE2's AEBasePart: a part with its own grid node, on one side of the block entity
// that hosts it.
package appeng.parts;

import appeng.api.networking.IManagedGridNode;
import appeng.api.parts.IPart;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AEBasePart implements IPart {
    public abstract IManagedGridNode getMainNode();

    /** The host block entity, or null before the part is placed. */
    public abstract BlockEntity getBlockEntity();

    /** Null for a part in the centre. */
    public abstract Direction getSide();
}

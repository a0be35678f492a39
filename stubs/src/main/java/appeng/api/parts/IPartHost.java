// Stand-in for AE2's IPartHost: a block entity that carries parts, one per side plus the centre.
package appeng.api.parts;

import net.minecraft.core.Direction;

public interface IPartHost {
    /** The part on that side (null for the centre), or null. */
    IPart getPart(Direction side);
}

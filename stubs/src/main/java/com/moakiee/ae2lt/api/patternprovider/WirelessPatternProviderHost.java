// Stand-in for AE2LT's WirelessPatternProviderHost: a pattern provider that sends to wirelessly
// bound targets; the connector selects it as a host and binds targets to it.
package com.moakiee.ae2lt.api.patternprovider;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface WirelessPatternProviderHost {
    /** Binds the target face, or unbinds it when already bound; returns whether anything changed. */
    boolean toggleWirelessTarget(BlockPos pos, Direction face);
}

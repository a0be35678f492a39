// Stand-in for AE2LT's LightningCollectedEvent: posted on the game bus when a lightning collector is
// about to capture a strike; cancelling it stops the capture before anything is inserted.
package com.moakiee.ae2lt.api.event;

import net.minecraft.core.BlockPos;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class LightningCollectedEvent extends Event implements ICancellableEvent {
    private final BlockPos collectorPos;

    public LightningCollectedEvent(BlockPos collectorPos) {
        this.collectorPos = collectorPos;
    }

    public BlockPos getCollectorPos() {
        return collectorPos;
    }
}

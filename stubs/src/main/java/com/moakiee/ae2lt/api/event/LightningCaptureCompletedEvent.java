// Stand-in for AE2LT's LightningCaptureCompletedEvent: posted on the game bus once a lightning
// collector has finished a capture, after its crystal slot holds the result.
package com.moakiee.ae2lt.api.event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

public class LightningCaptureCompletedEvent extends Event {
    private final ServerLevel level;
    private final BlockPos collectorPos;

    public LightningCaptureCompletedEvent(ServerLevel level, BlockPos collectorPos) {
        this.level = level;
        this.collectorPos = collectorPos;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getCollectorPos() {
        return collectorPos;
    }
}

// Stand-in for AE2LT's entry of a frequency's device list: where a device bound to the frequency
// stands, listed whether or not it is loaded.
package com.moakiee.ae2lt.grid;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record FrequencyDevice(ResourceKey<Level> dimension, BlockPos pos) {
}

// Stand-in for Applied Flux's FE storage cell item: a drive cell that holds up to its capacity of
// FE.
package com.glodblock.github.appflux.common.me.cell;

import net.minecraft.world.item.Item;

public class FluxCellItem extends Item {
    private final long maxEnergy;

    public FluxCellItem(Properties properties, long maxEnergy) {
        super(properties);
        this.maxEnergy = maxEnergy;
    }

    public long getMaxEnergy() {
        return maxEnergy;
    }
}

// Stand-in for AE2LT's ElectromagneticRailgunItem: the railgun, a handheld device that draws on a
// bound ME network.
package com.moakiee.ae2lt.item.railgun;

import net.minecraft.world.item.Item;

public class ElectromagneticRailgunItem extends Item {
    public ElectromagneticRailgunItem(Properties properties) {
        super(properties);
    }
}

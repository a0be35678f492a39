// Stand-in for AE2LT's mod class: registers the mod's blocks, block entities, items and recipe
// types on its mod bus.
package com.moakiee.ae2lt;

import appeng.api.stacks.AEKeyTypes;

import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("ae2lt")
public final class AE2LightningTech {
    public AE2LightningTech(IEventBus bus) {
        AEKeyTypes.register(LightningKey.TYPE);
        ModBlocks.register(bus);
        ModItems.register(bus);
        ModRecipeTypes.register(bus);
    }
}

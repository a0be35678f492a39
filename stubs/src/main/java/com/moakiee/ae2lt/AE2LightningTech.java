// Stand-in for AE2LT's mod class: registers the mod's blocks, block entities, items and recipe
// types on its mod bus, and at common setup the cards its machines accept.
package com.moakiee.ae2lt;

import appeng.api.stacks.AEKeyTypes;
import appeng.api.upgrades.Upgrades;
import appeng.core.definitions.AEItems;

import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod("ae2lt")
public final class AE2LightningTech {
    public AE2LightningTech(IEventBus bus) {
        AEKeyTypes.register(LightningKey.TYPE);
        ModBlocks.register(bus);
        ModItems.register(bus);
        ModRecipeTypes.register(bus);
        bus.addListener(FMLCommonSetupEvent.class, event -> Upgrades.add(AEItems.SPEED_CARD, ModItems.OVERLOAD_PROCESSING_FACTORY, 4));
    }
}

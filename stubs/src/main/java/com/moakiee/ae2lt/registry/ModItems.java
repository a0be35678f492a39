// Stand-in for AE2LT's ModItems: the items of the mod that others name.
package com.moakiee.ae2lt.registry;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ae2lt");

    public static final DeferredItem<Item> ULTIMATE_OVERLOAD_CORE =
            ITEMS.register("ultimate_overload_core", () -> new Item(new Item.Properties()));

    private ModItems() {}

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}

// Stand-in for Applied Flux's mod class: registers the FE storage cells that others name with
// their cell handler, and the induction card, the upgrade that lets a machine send FE out.
package com.glodblock.github.appflux;

import appeng.api.storage.StorageCells;

import com.glodblock.github.appflux.common.me.cell.FluxCellInventory;
import com.glodblock.github.appflux.common.me.cell.FluxCellItem;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("appflux")
public final class AppFluxStandIn {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("appflux");
    /** FE a cell holds per kilobyte of its size. */
    private static final long FE_PER_KILOBYTE = 1024L * 1024L;
    public static final DeferredItem<Item> INDUCTION_CARD = ITEMS.register("induction_card",
            () -> new Item(new Item.Properties()));

    static {
        ITEMS.register("fe_1k_cell", () -> new FluxCellItem(new Item.Properties().stacksTo(1), FE_PER_KILOBYTE));
        ITEMS.register("fe_1m_cell", () -> new FluxCellItem(new Item.Properties().stacksTo(1), 1024L * FE_PER_KILOBYTE));
    }

    public AppFluxStandIn(IEventBus bus) {
        ITEMS.register(bus);
        StorageCells.addCellHandler(FluxCellInventory.HANDLER);
    }
}

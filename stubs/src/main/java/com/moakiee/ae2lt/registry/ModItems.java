// Stand-in for AE2LT's ModItems: the items of the mod that others name.
package com.moakiee.ae2lt.registry;

import appeng.items.storage.BasicStorageCell;

import com.moakiee.ae2lt.item.OverloadedFrequencyCardItem;
import com.moakiee.ae2lt.item.OverloadedWirelessConnectorItem;
import com.moakiee.ae2lt.me.key.LightningKey;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ae2lt");

    public static final DeferredItem<Item> ULTIMATE_OVERLOAD_CORE =
            ITEMS.register("ultimate_overload_core", () -> new Item(new Item.Properties()));
    /** Installed in a simulation chamber, each adds parallel operations. */
    public static final DeferredItem<Item> LIGHTNING_COLLAPSE_MATRIX =
            ITEMS.register("lightning_collapse_matrix", () -> new Item(new Item.Properties()));
    /** The Tesla coil's block item, the catalyst that JEI shows for the coil's recipes. */
    public static final DeferredItem<BlockItem> TESLA_COIL = ITEMS.registerSimpleBlockItem(ModBlocks.TESLA_COIL);
    public static final DeferredItem<Item> OVERLOAD_CRYSTAL =
            ITEMS.register("overload_crystal", () -> new Item(new Item.Properties()));
    /** The Tesla coil's input for high voltage lightning. */
    public static final DeferredItem<Item> OVERLOAD_CRYSTAL_DUST =
            ITEMS.register("overload_crystal_dust", () -> new Item(new Item.Properties()));
    /** The firmament conversion core's inputs and result. */
    public static final DeferredItem<Item> OVERLOAD_ALLOY =
            ITEMS.register("overload_alloy", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> FIRMAMENT_MIXTURE =
            ITEMS.register("firmament_mixture", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> FIRMAMENT_ALLOY_INGOT =
            ITEMS.register("firmament_alloy_ingot", () -> new Item(new Item.Properties()));
    /** The top tier of the energy module that raises a device's FE capacity. */
    public static final DeferredItem<Item> ENERGY_MODULE_T3 =
            ITEMS.register("energy_module_t3", () -> new Item(new Item.Properties()));

    /** A storage cell without a byte limit worth naming; it holds lightning. */
    public static final DeferredItem<BasicStorageCell> INFINITE_STORAGE_CELL =
            ITEMS.register("infinite_storage_cell", () -> new BasicStorageCell(new Item.Properties().stacksTo(1),
                    LightningKey.TYPE, Long.MAX_VALUE / 2));

    /** A lightning cell that holds up to Long.MAX_VALUE lightning. */
    public static final DeferredItem<BasicStorageCell> BULK_LIGHTNING_STORAGE_COMPONENT =
            ITEMS.register("bulk_lightning_storage_component", () -> new BasicStorageCell(new Item.Properties().stacksTo(1),
                    LightningKey.TYPE, Long.MAX_VALUE));

    public static final DeferredItem<OverloadedWirelessConnectorItem> OVERLOADED_WIRELESS_CONNECT_TOOL =
            ITEMS.register("overloaded_wireless_connect_tool",
                    () -> new OverloadedWirelessConnectorItem(new Item.Properties().stacksTo(1)));

    /** Binds the machine it is used on to the frequency it carries. */
    public static final DeferredItem<OverloadedFrequencyCardItem> OVERLOADED_FREQUENCY_CARD =
            ITEMS.register("overloaded_frequency_card", () -> new OverloadedFrequencyCardItem(new Item.Properties().stacksTo(1)));

    /** The overload processing factory's block item; it takes up to four speed cards. */
    public static final DeferredItem<BlockItem> OVERLOAD_PROCESSING_FACTORY =
            ITEMS.registerSimpleBlockItem(ModBlocks.OVERLOAD_PROCESSING_FACTORY);

    static {
        // Named by id only, in the recipes of other mods.
        for (String name : new String[] {"overload_alloy_plate", "overload_processor", "firmament_superconducting_wire",
                "overload_crystal_block", "cracked_budding_overload_crystal", "damaged_budding_overload_crystal",
                "flawed_budding_overload_crystal", "flawless_budding_overload_crystal"}) {
            ITEMS.register(name, () -> new Item(new Item.Properties()));
        }
    }

    private ModItems() {}

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}

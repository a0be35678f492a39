// Stand-in for AE2's AEItems: the AE2 items that others name.
package appeng.core.definitions;

import appeng.api.stacks.AEKeyType;
import appeng.items.storage.BasicStorageCell;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AEItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ae2");

    public static final ItemDefinition<Item> CRAFTING_CARD = card("crafting_card");
    public static final ItemDefinition<Item> FUZZY_CARD = card("fuzzy_card");
    /** Each one installed makes a machine work faster. */
    public static final ItemDefinition<Item> SPEED_CARD = card("speed_card");
    /** A wrench: the c:tools/wrench item tag holds it. */
    public static final ItemDefinition<Item> CERTUS_QUARTZ_WRENCH = new ItemDefinition<>(ITEMS.register(
            "certus_quartz_wrench", () -> new Item(new Item.Properties().stacksTo(1))));
    /** A fluid cell of 1024 bytes. */
    public static final ItemDefinition<BasicStorageCell> FLUID_CELL_1K = new ItemDefinition<>(ITEMS.register(
            "fluid_storage_cell_1k", () -> new BasicStorageCell(new Item.Properties().stacksTo(1), AEKeyType.fluids(), 1024)));

    static {
        // Named by id only, in the recipes of other mods.
        ITEMS.register("singularity", () -> new Item(new Item.Properties()));
        ITEMS.register("dense_energy_cell", () -> new Item(new Item.Properties()));
        ITEMS.register("quartz_glass", () -> new Item(new Item.Properties()));
    }

    private AEItems() {}

    private static ItemDefinition<Item> card(String name) {
        return new ItemDefinition<>(ITEMS.register(name, () -> new Item(new Item.Properties())));
    }

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}

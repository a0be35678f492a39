// Stand-in for AE2's ItemDefinition: one registered AE2 item as AEItems names it.
package appeng.core.definitions;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

public final class ItemDefinition<T extends Item> implements ItemLike {
    private final DeferredItem<T> item;

    ItemDefinition(DeferredItem<T> item) {
        this.item = item;
    }

    @Override
    public Item asItem() {
        return item.get();
    }

    public ItemStack stack() {
        return new ItemStack(item.get());
    }

    public ItemStack stack(int count) {
        return new ItemStack(item.get(), count);
    }
}

// Stand-in for AE2's FakeSlot: a filter slot; it shows what it is set to, is set by the menu's
// setFilter, and never gives or takes real items.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class FakeSlot extends AppEngSlot {
    public FakeSlot(InternalInventory inventory, int invSlot) {
        super(inventory, invSlot);
    }

    @Override
    public boolean mayPickup(Player player) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        return ItemStack.EMPTY;
    }
}

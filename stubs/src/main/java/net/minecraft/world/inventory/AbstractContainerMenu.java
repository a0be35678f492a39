// Stand-in for Minecraft's AbstractContainerMenu: an open menu's slots, the stack the player
// carries, and what clicks on the slots do.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /**
     * Empty here; the game sends changed slots and the carried stack to the client.
     */
    public void broadcastChanges() {}

    /**
     * Runs for any player here; the game returns the carried stack only for a server player,
     * dropping it if that player is gone.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** A click on one of the menu's buttons, by its id; a menu without buttons takes none. */
    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /** A click on a slot (index -999 is outside the menu). */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        switch (type) {
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                for (ItemStack moved = quickMoveStack(player, slotId);
                     !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved);
                     moved = quickMoveStack(player, slotId)) {
                }
            }
            case PICKUP -> {
                if (slotId == -999) {
                    // Deletes or shrinks the carried stack without dropping it; the game throws it
                    // into the world.
                    if (!carried.isEmpty()) carried = button == 0 ? ItemStack.EMPTY : withCount(carried, carried.getCount() - 1);
                    return;
                }
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                ItemStack here = slot.getItem();
                if (here.isEmpty()) {
                    if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (slot.mayPickup(player)) {
                    if (carried.isEmpty()) {
                        int amount = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                        carried = slot.safeTake(here.getCount(), amount, player);
                    } else if (slot.mayPlace(carried)) {
                        if (ItemStack.isSameItemSameComponents(here, carried)) {
                            carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                        } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                            ItemStack taken = here.copy();
                            slot.set(carried);
                            carried = taken;
                        }
                    } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                        ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
                slot.setChanged();
            }
            case SWAP -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                ItemStack hotbar = player.getInventory().getItem(button);
                ItemStack here = slot.getItem();
                if (!hotbar.isEmpty() && !slot.mayPlace(hotbar) || !here.isEmpty() && !slot.mayPickup(player)) return;
                player.getInventory().setItem(button, here);
                slot.set(hotbar);
            }
            // Throw, clone, pick-up-all and drag clicks do nothing here, though the game handles
            // each.
            default -> {}
        }
    }

    private static ItemStack withCount(ItemStack stack, int count) {
        return count <= 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }
}

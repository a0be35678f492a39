// Stand-in for AE2's AppEngSlot: a menu slot over one slot of an internal inventory, which can be
// disabled, hidden and kept from drag-splitting.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AppEngSlot extends Slot {
    private final InternalInventory inventory;
    private final int invSlot;
    private boolean slotEnabled = true;
    private boolean active = true;
    private boolean draggable = true;

    public AppEngSlot(InternalInventory inventory, int invSlot) {
        // The vanilla container is never used: every access goes through the internal inventory.
        super(new SimpleContainer(0), invSlot, 0, 0);
        this.inventory = inventory;
        this.invSlot = invSlot;
    }

    @Override
    public ItemStack getItem() {
        return inventory.getStackInSlot(invSlot);
    }

    @Override
    public void set(ItemStack stack) {
        inventory.setItemDirect(invSlot, stack);
        setChanged();
    }

    @Override
    public void setChanged() {
    }

    @Override
    public ItemStack remove(int amount) {
        return inventory.extractItem(invSlot, amount, false);
    }

    @Override
    public int getMaxStackSize() {
        return inventory.getSlotLimit(invSlot);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return isSlotEnabled() && inventory.isItemValid(invSlot, stack);
    }

    @Override
    public boolean mayPickup(Player player) {
        return isSlotEnabled();
    }

    @Override
    public boolean isActive() {
        return active && isSlotEnabled();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSlotEnabled() {
        return slotEnabled;
    }

    public void setSlotEnabled(boolean enabled) {
        slotEnabled = enabled;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setNotDraggable() {
        draggable = false;
    }

    /** Not kept: the host's slot drawing never asks whether a slot hides its amount. */
    public void setHideAmount(boolean hideAmount) {
    }

    /** Lines shown instead of the item's own tooltip; null when the item's tooltip is kept. */
    public List<Component> getCustomTooltip(ItemStack stack) {
        return null;
    }
}

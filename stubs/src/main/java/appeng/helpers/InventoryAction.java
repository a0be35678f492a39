// Stand-in for AE2's InventoryAction: an inventory action a client asks a menu to perform on a slot.
package appeng.helpers;

public enum InventoryAction {
    PICKUP_OR_SET_DOWN,
    SPLIT_OR_PLACE_SINGLE,
    SHIFT_CLICK,
    /** Fill the carried container from the slot's resource, once. */
    FILL_ITEM,
    /** Fill the carried container from the slot's resource, as far as it goes. */
    FILL_ENTIRE_ITEM,
    /** Empty the carried container into the slot. */
    EMPTY_ITEM,
    /** Pick up a single item. */
    PICKUP_SINGLE
}

// Stand-in for AE2's InventoryAction: an inventory action a client asks a menu to perform on a slot.
package appeng.helpers;

public enum InventoryAction {
    PICKUP_OR_SET_DOWN,
    SPLIT_OR_PLACE_SINGLE,
    SHIFT_CLICK
}

// Stand-in for AE2's SlotSemantic: what a group of menu slots is for, and whether it belongs to the
// player's side of the menu.
package appeng.menu;

public record SlotSemantic(String id, boolean playerSide) {
}

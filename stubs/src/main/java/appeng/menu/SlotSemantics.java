// Stand-in for AE2's SlotSemantics: the slot semantics menus use.
package appeng.menu;

public final class SlotSemantics {
    public static final SlotSemantic PLAYER_INVENTORY = new SlotSemantic("PLAYER_INVENTORY", true);
    public static final SlotSemantic PLAYER_HOTBAR = new SlotSemantic("PLAYER_HOTBAR", true);
    public static final SlotSemantic MACHINE_INPUT = new SlotSemantic("MACHINE_INPUT", false);
    public static final SlotSemantic MACHINE_OUTPUT = new SlotSemantic("MACHINE_OUTPUT", false);

    private SlotSemantics() {}
}

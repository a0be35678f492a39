// Stand-in for AE2's SlotSemantics: the slot semantics menus use.
package appeng.menu;

public final class SlotSemantics {
    public static final SlotSemantic PLAYER_INVENTORY = new SlotSemantic("PLAYER_INVENTORY", true);
    public static final SlotSemantic PLAYER_HOTBAR = new SlotSemantic("PLAYER_HOTBAR", true);
    public static final SlotSemantic MACHINE_INPUT = new SlotSemantic("MACHINE_INPUT", false);
    public static final SlotSemantic MACHINE_OUTPUT = new SlotSemantic("MACHINE_OUTPUT", false);
    public static final SlotSemantic UPGRADE = new SlotSemantic("UPGRADE", false);

    private static final java.util.Map<String, SlotSemantic> REGISTERED = new java.util.concurrent.ConcurrentHashMap<>();

    /** A semantic of a mod's own; each id can be registered once. */
    public static SlotSemantic register(String id, boolean playerSide) {
        SlotSemantic semantic = new SlotSemantic(id, playerSide);
        if (REGISTERED.putIfAbsent(id, semantic) != null) {
            throw new IllegalStateException("slot semantic registered twice: " + id);
        }
        return semantic;
    }

    private SlotSemantics() {}
}

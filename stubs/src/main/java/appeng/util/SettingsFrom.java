// Stand-in for AE2's SettingsFrom: where exported or imported block entity settings come from.
package appeng.util;

public enum SettingsFrom {
    MEMORY_CARD,
    DISMANTLE_ITEM
}

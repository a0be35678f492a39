// Stand-in for Minecraft's DataComponentPatch: the components a stack adds to or removes from its
// kind's defaults. Only fluid stacks hand one out here, and they carry no components, so every
// patch is the empty one.
package net.minecraft.core.component;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch();

    private DataComponentPatch() {
    }
}

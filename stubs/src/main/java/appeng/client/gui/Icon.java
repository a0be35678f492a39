// Stand-in for AE2's Icon: the 16 by 16 icons of AE2's GUI sheet, each at its place in the sheet.
package appeng.client.gui;

import appeng.client.gui.style.Blitter;

import net.minecraft.resources.ResourceLocation;

public enum Icon {
    PLACEMENT_BLOCK(0, 0), PATTERN_ACCESS_SHOW(16, 0), SLOT_BACKGROUND(32, 0), ARROW_RIGHT(48, 0), ARROW_LEFT(64, 0),
    POWER_UNIT_AE(80, 0), COG(96, 0), CLEAR(112, 0), FUZZY_IGNORE(128, 0), FUZZY_PERCENT(144, 0);

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2", "textures/guis/states.png");

    private final int x;
    private final int y;

    Icon(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Blitter getBlitter() {
        return new Blitter(TEXTURE, x, y, 16, 16);
    }
}

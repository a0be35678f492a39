// Stand-in for AE2's Blitter: draws a region of a texture at a place on the screen.
package appeng.client.gui.style;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class Blitter {
    private final ResourceLocation texture;
    private final int u;
    private final int v;
    private final int width;
    private final int height;
    private int x;
    private int y;

    public Blitter(ResourceLocation texture, int u, int v, int width, int height) {
        this.texture = texture;
        this.u = u;
        this.v = v;
        this.width = width;
        this.height = height;
    }

    public Blitter dest(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public void blit(GuiGraphics graphics) {
        graphics.blit(texture, x, y, u, v, width, height);
    }
}

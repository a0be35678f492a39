// Stand-in for Minecraft's LightTexture: packed light values (block light in the low half, sky
// light in the high half, each level times 16).
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightTexture() {}

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }
}

// Stand-in for Minecraft's GuiGraphics: draws a screen. Nothing is rasterised: each call is
// recorded (text with its position, fills, blits, items and tooltips), so a screen can be read.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One thing drawn: its kind ("text", "fill", "blit", "item", "tooltip"), its text or name, where. */
    public record Drawn(String kind, String text, int x, int y) {}

    private final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(Set.of());

    public List<Drawn> drawn() {
        return drawn;
    }

    /** The texts drawn so far, tooltip lines included, in order. */
    public List<String> texts() {
        return drawn.stream().filter(d -> d.kind().equals("text") || d.kind().equals("tooltip")).map(Drawn::text).toList();
    }

    public PoseStack pose() {
        return pose;
    }

    /** The buffers that models drawn on the screen go to; they keep what was drawn, to be read. */
    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    /** Ends the open batches, as before a change of render state. */
    public void flush() {
        bufferSource.endBatch();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", Integer.toHexString(color), x1, y1));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new Drawn("text", text, x, y));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        drawn.add(new Drawn("blit", texture + "@" + u + "," + v, x, y));
    }

    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite, float red, float green,
            float blue, float alpha) {
        drawn.add(new Drawn("blit", String.valueOf(sprite.contents()), x, y));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        drawn.add(new Drawn("item", stack.getCount() + " " + stack.getItem(), x, y));
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        for (Component line : lines) drawn.add(new Drawn("tooltip", line.getString(), x, y));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }
}

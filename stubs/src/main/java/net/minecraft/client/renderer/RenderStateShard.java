// Stand-in for Minecraft's RenderStateShard: one named part of how a render type draws (shader,
// transparency, depth test, ...). Nothing is rasterised here, so a shard is its name.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

public class RenderStateShard {
    public static final RenderStateShard POSITION_COLOR_SHADER = new RenderStateShard("position_color");
    public static final RenderStateShard RENDERTYPE_LINES_SHADER = new RenderStateShard("rendertype_lines");
    public static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new RenderStateShard("translucent_transparency");
    public static final RenderStateShard NO_DEPTH_TEST = new RenderStateShard("depth_test_always");
    public static final RenderStateShard COLOR_WRITE = new RenderStateShard("write_mask_color");
    public static final RenderStateShard NO_CULL = new RenderStateShard("no_cull");
    public static final RenderStateShard MAIN_TARGET = new RenderStateShard("main_target");

    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]");
        }
    }
}

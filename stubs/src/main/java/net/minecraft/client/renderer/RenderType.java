// Stand-in for Minecraft's RenderType: a named way of drawing, with its vertex format and mode.
// The named factories return one instance per name and texture, as the game caches them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> NAMED = new ConcurrentHashMap<>();

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        // In this stub the format and mode are dropped and a type carries only its name, unlike
        // Minecraft's RenderType, which keeps them as its vertex format and draw mode.
        super(name);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // Buffer size, crumbling, sorting on upload and the composite state are all ignored here
        // and only the name is kept, whereas Minecraft's create builds the type from the given
        // state.
        return new RenderType(name, format, mode);
    }

    private static RenderType named(String name, VertexFormat format) {
        return NAMED.computeIfAbsent(name, key -> new RenderType(key, format, VertexFormat.Mode.QUADS));
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return named("entity_solid[" + texture + "]", DefaultVertexFormat.POSITION_COLOR_NORMAL);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return named("entity_translucent[" + texture + "]", DefaultVertexFormat.POSITION_COLOR_NORMAL);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return named("beacon_beam[" + texture + "," + translucent + "]", DefaultVertexFormat.POSITION_COLOR_NORMAL);
    }

    public static RenderType lines() {
        return named("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL);
    }

    public static RenderType lightning() {
        return named("lightning", DefaultVertexFormat.POSITION_COLOR);
    }

    public static RenderType debugQuads() {
        return named("debug_quads", DefaultVertexFormat.POSITION_COLOR);
    }

    /** The shards a custom render type is made of. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) {
            this.shards = List.copyOf(shards);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private Builder with(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public Builder setShaderState(RenderStateShard shard) {
                return with(shard);
            }

            public Builder setLineState(RenderStateShard shard) {
                return with(shard);
            }

            public Builder setTransparencyState(RenderStateShard shard) {
                return with(shard);
            }

            public Builder setDepthTestState(RenderStateShard shard) {
                return with(shard);
            }

            public Builder setWriteMaskState(RenderStateShard shard) {
                return with(shard);
            }

            public Builder setCullState(RenderStateShard shard) {
                return with(shard);
            }

            public Builder setOutputState(RenderStateShard shard) {
                return with(shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(shards);
            }
        }
    }
}

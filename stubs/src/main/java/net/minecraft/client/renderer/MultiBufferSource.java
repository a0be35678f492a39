// Stand-in for Minecraft's MultiBufferSource: hands out the buffer to draw a render type into.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * The game's buffer source: fixed render types keep a buffer of their own until their batch
     * ends; all other types share one, so fetching another of them ends (draws and closes) the
     * batch of the one before. Nothing is rasterised: each ended batch's vertices are kept by
     * render type, to be read back.
     */
    class BufferSource implements MultiBufferSource {
        private final Set<RenderType> fixed;
        private final Map<RenderType, BufferBuilder> started = new LinkedHashMap<>();
        private final Map<RenderType, List<BufferBuilder.Vertex>> drawn = new HashMap<>();
        private RenderType lastSharedType;

        public BufferSource(Set<RenderType> fixed) {
            this.fixed = Set.copyOf(fixed);
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            if (!fixed.contains(type) && lastSharedType != null && lastSharedType != type) {
                endBatch(lastSharedType);
            }
            if (!fixed.contains(type)) lastSharedType = type;
            return started.computeIfAbsent(type, ignored -> new BufferBuilder());
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = started.remove(type);
            if (builder != null) drawn.computeIfAbsent(type, ignored -> new ArrayList<>()).addAll(builder.build());
            if (type == lastSharedType) lastSharedType = null;
        }

        public void endBatch() {
            for (RenderType type : List.copyOf(started.keySet())) endBatch(type);
        }

        /** The vertices drawn so far in ended batches of that render type. */
        public List<BufferBuilder.Vertex> drawn(RenderType type) {
            return drawn.getOrDefault(type, List.of());
        }
    }
}

// Stand-in for Minecraft's BufferBuilder: collects the vertices of one batch until the batch is
// drawn; after that it is closed, and writing to it throws, as in the game. Nothing is rasterised:
// it keeps the vertex count and each vertex's position and colour.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    /** One vertex as written: position and colour (0..255 each). */
    public record Vertex(float x, float y, float z, int red, int green, int blue, int alpha) {}

    private final List<Vertex> vertices = new ArrayList<>();
    private boolean building = true;

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        vertices.add(new Vertex(x, y, z, 255, 255, 255, 255));
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        ensureBuilding();
        Vertex last = vertices.getLast();
        vertices.set(vertices.size() - 1, new Vertex(last.x(), last.y(), last.z(), red, green, blue, alpha));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        ensureBuilding();
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int overlay) {
        ensureBuilding();
        return this;
    }

    @Override
    public VertexConsumer setLight(int light) {
        ensureBuilding();
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        ensureBuilding();
        return this;
    }

    /** Ends the batch: what was written is drawn, and the builder takes no more. */
    public List<Vertex> build() {
        ensureBuilding();
        building = false;
        return List.copyOf(vertices);
    }
}

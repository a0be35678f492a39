// Stand-in for Minecraft's VertexConsumer: takes the vertices of what is drawn, one attribute at a
// time. Nothing is rasterised here; BufferBuilder records them.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    /** The position goes through the matrix first. */
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        var position = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** The normal goes through the pose's normal matrix first. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        var normal = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }
}

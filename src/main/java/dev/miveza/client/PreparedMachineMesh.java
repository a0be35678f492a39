/*
 * Prepares machine quads for rendering by transforming each vertex once into a given frame (a
 * center plus right, up and forward axes). For each face it stores the position, the normal and
 * texture coordinates local to the sprite. At draw time these local coordinates are resolved
 * against the sprite passed in and cached until a different sprite object arrives. Each face then
 * goes to either the solid or the emissive consumer, with glowing faces at full brightness and the
 * others lit by the supplied function.
 */
package dev.miveza.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.miveza.core.IndustrialMachineMesh;
import dev.miveza.core.ReceiverShellMesh;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class PreparedMachineMesh {
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);
    private final Face[] faces;
    /**
     * The sprite the cached uv arrays were computed for; null until the first draw.
     */
    private TextureAtlasSprite sprite;

    private PreparedMachineMesh(Face[] faces) {
        this.faces = faces;
    }

    /**
     * Uses the identity frame, so vertices keep their mesh coordinates.
     */
    static PreparedMachineMesh surfaces(List<IndustrialMachineMesh.Surface> surfaces) {
        return surfaces(surfaces, Vec3.ZERO, X, Y, Z);
    }

    static PreparedMachineMesh surfaces(List<IndustrialMachineMesh.Surface> surfaces, Vec3 center,
                                        Vec3 right, Vec3 up, Vec3 forward) {
        Face[] faces = new Face[surfaces.size()];
        for (int i = 0; i < faces.length; i++) {
            var surface = surfaces.get(i);
            // The tile index addresses an 8-column grid of 16-unit cells, with a half-unit inset
            // and a 15-unit span. Tile 10 maps to u 32.5 and v 16.5, spanning to 47.5 on both
            // axes.
            faces[i] = new Face(surface.quad(), surface.glow(), center, right, up, forward,
                    surface.tile() % 8 * 16 + .5f, surface.tile() / 8 * 16 + .5f, 15, 15);
        }
        return new PreparedMachineMesh(faces);
    }

    static PreparedMachineMesh panes(List<ReceiverShellMesh.Quad> panes, Vec3 center, Vec3 right,
                                     Vec3 up, Vec3 forward, float u, float v, float width,
                                     float height) {
        Face[] faces = new Face[panes.size()];
        for (int i = 0; i < faces.length; i++) {
            // Panes never glow, so they always take light from the lighting function.
            faces[i] = new Face(panes.get(i), false, center, right, up, forward, u, v, width, height);
        }
        return new PreparedMachineMesh(faces);
    }

    static PreparedMachineMesh panes(List<ReceiverShellMesh.Quad> panes) {
        // The default texture region starts at 66.5, 2.5 and spans 11 units on each axis.
        return panes(panes, Vec3.ZERO, X, Y, Z, 66.5f, 2.5f, 11, 11);
    }

    void draw(PoseStack.Pose pose, VertexConsumer solid, VertexConsumer emissive,
              TextureAtlasSprite atlas, ToIntFunction<ReceiverShellMesh.Quad> lighting) {
        // Recomputed only when a different sprite object is passed, compared by identity, so
        // repeated draws with the same sprite reuse the resolved coordinates.
        if (sprite != atlas) {
            for (Face face : faces) {
                for (int i = 0; i < 4; i++) {
                    face.uv[i * 2] = atlas.getU(face.data[i * 8 + 6]);
                    face.uv[i * 2 + 1] = atlas.getV(face.data[i * 8 + 7]);
                }
            }
            sprite = atlas;
        }
        Matrix4f matrix = pose.pose();
        for (Face face : faces) {
            // Glowing faces use full brightness in both packed light channels.
            int light = face.glow ? 0x00F0_00F0 : lighting.applyAsInt(face.quad);
            VertexConsumer consumer = face.glow ? emissive : solid;
            float[] d = face.data;
            float[] uv = face.uv;
            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * 8;
                // Positions go through the pose matrix and normals through the pose's normal
                // transform.
                consumer.addVertex(matrix, d[offset], d[offset + 1], d[offset + 2])
                        .setColor(255, 255, 255, 255)
                        .setUv(uv[vertex * 2], uv[vertex * 2 + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(pose, d[offset + 3], d[offset + 4], d[offset + 5]);
            }
        }
    }

    private static final class Face {
        final ReceiverShellMesh.Quad quad;
        final boolean glow;
        // Per vertex: position (3), normal (3), local texture coordinates (2)
        final float[] data = new float[32];
        /**
         * Resolved atlas U and V for each vertex, filled on draw.
         */
        final float[] uv = new float[8];

        Face(ReceiverShellMesh.Quad quad, boolean glow, Vec3 center, Vec3 right, Vec3 up,
             Vec3 forward, float u, float v, float width, float height) {
            this.quad = quad;
            this.glow = glow;
            var points = new ReceiverShellMesh.Vertex[]{quad.a(), quad.b(), quad.c(), quad.d()};
            for (int i = 0; i < 4; i++) {
                ReceiverShellMesh.Vertex p = points[i];
                int offset = i * 8;
                // The position is the center plus the local coordinates weighted along the three
                // axes.
                data[offset] = (float) (center.x + right.x * p.x() + up.x * p.y() + forward.x * p.z());
                data[offset + 1] = (float) (center.y + right.y * p.x() + up.y * p.y() + forward.y * p.z());
                data[offset + 2] = (float) (center.z + right.z * p.x() + up.z * p.y() + forward.z * p.z());
                // The normal uses the axes without the center, because directions are not
                // translated.
                data[offset + 3] = (float) (right.x * p.nx() + up.x * p.ny() + forward.x * p.nz());
                data[offset + 4] = (float) (right.y * p.nx() + up.y * p.ny() + forward.y * p.nz());
                data[offset + 5] = (float) (right.z * p.nx() + up.z * p.ny() + forward.z * p.nz());
                // Local texture units are divided by 128, which turns the region into the fraction
                // of the sprite that getU and getV take.
                data[offset + 6] = (float) (u + p.u() * width) / 128f;
                data[offset + 7] = (float) (v + p.v() * height) / 128f;
            }
        }
    }
}

// Stand-in for Minecraft's LevelRenderer: draws the level; here it holds the frustum of the last
// frame (none, as no frame of the level is rasterised) and the box helpers the code calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class LevelRenderer {
    /** Corner signs of a box as one triangle strip: -1 picks the minimum, 1 the maximum. */
    private static final int[][] STRIP = {
        {-1, 1, 1}, {1, 1, 1}, {-1, -1, 1}, {1, -1, 1}, {1, -1, -1}, {1, 1, 1}, {1, 1, -1},
        {-1, 1, 1}, {-1, 1, -1}, {-1, -1, 1}, {-1, -1, -1}, {1, -1, -1}, {-1, 1, -1}, {1, 1, -1}
    };

    private Frustum frustum;

    /** The frustum of the last rendered frame, or null before any. */
    public Frustum getFrustum() {
        return frustum;
    }

    /**
     * Packed light at a position. The stand-in world has no light engine: every position gets
     * full sky light and no block light.
     */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.pack(0, 15);
    }

    /** One box as a triangle strip, with its first and last vertex doubled so strips chain. */
    public static void addChainedFilledBoxVertices(PoseStack pose, VertexConsumer consumer, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ, float red, float green, float blue, float alpha) {
        Matrix4f matrix = pose.last().pose();
        for (int i = -1; i <= STRIP.length; i++) {
            int[] corner = STRIP[Math.clamp(i, 0, STRIP.length - 1)];
            consumer.addVertex(matrix, (float) (corner[0] < 0 ? minX : maxX), (float) (corner[1] < 0 ? minY : maxY),
                    (float) (corner[2] < 0 ? minZ : maxZ)).setColor(red, green, blue, alpha);
        }
    }

    /** The twelve edges of a box as lines, each vertex with the edge's direction as its normal. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green,
            float blue, float alpha) {
        double[] x = {box.minX, box.maxX};
        double[] y = {box.minY, box.maxY};
        double[] z = {box.minZ, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            for (int a = 0; a < 2; a++) {
                for (int b = 0; b < 2; b++) {
                    for (int end = 0; end < 2; end++) {
                        double px = axis == 0 ? x[end] : x[a];
                        double py = axis == 1 ? y[end] : axis == 0 ? y[a] : y[b];
                        double pz = axis == 2 ? z[end] : z[b];
                        consumer.addVertex(pose.last().pose(), (float) px, (float) py, (float) pz)
                                .setColor(red, green, blue, alpha)
                                .setNormal(pose.last(), axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0);
                    }
                }
            }
        }
    }
}

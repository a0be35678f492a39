// Stand-in for Minecraft's ModelBlockRenderer: writes a baked model's quads to a buffer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model, float red,
            float green, float blue, int packedLight, int packedOverlay) {
        RandomSource random = RandomSource.create();
        for (int side = -1; side < 6; side++) {
            for (BakedQuad quad : model.getQuads(state, side < 0 ? null : Direction.from3DDataValue(side), random)) {
                float[] positions = quad.positions();
                for (int vertex = 0; vertex < 4; vertex++) {
                    // In this stub every vertex gets UV 0,0 and an upward normal, whereas
                    // Minecraft's renderer takes both from the quad's own vertex data and face.
                    consumer.addVertex(pose.pose(), positions[vertex * 3], positions[vertex * 3 + 1], positions[vertex * 3 + 2])
                            .setColor(red, green, blue, 1.0F).setUv(0, 0).setOverlay(packedOverlay).setLight(packedLight)
                            .setNormal(pose, 0, 1, 0);
                }
            }
        }
    }
}

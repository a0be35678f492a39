// Stand-in for Minecraft's BlockRenderDispatcher: draws single blocks from their baked models.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final ModelManager models;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** Draws the block's model on the block atlas's solid sheet. */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        renderSingleBlock(state, pose, buffers, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    /** NeoForge's form: plain models read no model data; a null render type means the model's own, the solid sheet. */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay,
            ModelData modelData, RenderType renderType) {
        RenderType type = renderType != null ? renderType : RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS);
        modelRenderer.renderModel(pose.last(), buffers.getBuffer(type), state, models.getBlockModel(state), 1.0F, 1.0F, 1.0F,
                packedLight, packedOverlay);
    }
}

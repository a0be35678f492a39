// Stand-in for Minecraft's ModelManager: the baked models by id. Each registered block has one
// model for all its states, under its id with the empty variant; models asked for and not there
// are the missing model. Models are plain here: they hold no quads, as nothing is rasterised.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final BakedModel missing = (state, side, random) -> List.of();
    private final Map<ModelResourceLocation, BakedModel> models;

    public ModelManager(Map<ModelResourceLocation, BakedModel> models) {
        this.models = Map.copyOf(models);
    }

    public BakedModel getModel(ModelResourceLocation id) {
        return models.getOrDefault(id, missing);
    }

    public BakedModel getBlockModel(BlockState state) {
        return getModel(new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), ""));
    }

    /** A plain model: no quads. */
    public static BakedModel plain() {
        return (state, side, random) -> List.<BakedQuad>of();
    }
}

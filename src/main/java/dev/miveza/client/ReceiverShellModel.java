/*
 * Wraps a baked block model so that positions hidden by a receiver or workstation shell render
 * nothing. getModelData asks both shell visuals about the position, adds the combined flag to the
 * wrapped model's own data, and getQuads later reads that flag back, returning an empty list when
 * it is set and otherwise delegating unchanged.
 */
package dev.miveza.client;

import dev.miveza.laser.ReceiverShellVisuals;
import dev.miveza.workstation.WorkstationShellVisuals;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Hides the wrapped model's quads where a receiver or workstation shell hides the block. */
public final class ReceiverShellModel extends BakedModelWrapper<BakedModel> {
    /**
     * Private to this class, so only data that went through getModelData here carries the flag.
     */
    private static final ModelProperty<Boolean> HIDDEN = new ModelProperty<>();

    public ReceiverShellModel(BakedModel original) {
        super(original);
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos,
            BlockState state, ModelData existing) {
        return originalModel.getModelData(level, pos, state, existing).derive()
                .with(HIDDEN, ReceiverShellVisuals.hidden(level, pos)
                        || WorkstationShellVisuals.hidden(level, pos))
                .build();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction face,
            RandomSource random, ModelData data, RenderType type) {
        // Comparing against Boolean.TRUE treats a missing flag as visible, so data from elsewhere
        // still renders the wrapped quads.
        return Boolean.TRUE.equals(data.get(HIDDEN)) ? List.of()
                : originalModel.getQuads(state, face, random, data, type);
    }
}

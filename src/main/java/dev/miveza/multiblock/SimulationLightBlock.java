/*
 * Pairs a stateless block that gives full light with a SimulationLightBlockEntity, which records
 * the controller that keeps the light.
 */
package dev.miveza.multiblock;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The light a formed chamber keeps at the centre of its interior: full light, no shape, no
 * collision and no drops, but not air.
 */
public final class SimulationLightBlock extends BaseEntityBlock {
    public SimulationLightBlock() {
        // The light function ignores the state, so every state emits level 15, the maximum;
        // noOcclusion keeps neighbouring faces rendered.
        super(BlockBehaviour.Properties.of().lightLevel(state -> 15).noCollission().noOcclusion().noLootTable());
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Decoded properties are discarded; the constructor always rebuilds the same fixed
        // properties.
        return simpleCodec(properties -> new SimulationLightBlock());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // An empty shape leaves nothing to outline or target.
        return Shapes.empty();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        // Each new entity starts unbound until a controller calls bind.
        return new SimulationLightBlockEntity(position, state);
    }
}

package dev.miveza.laser;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The light a beam leaves in the air it passes: full light, no shape, no collision and no drops,
 * but not air, so LaserLightManager only claims true air for it. Its scheduled tick lets the
 * block entity check whether the light is still owned.
 */
public final class LaserLightBlock extends BaseEntityBlock {
    public LaserLightBlock() {
        super(BlockBehaviour.Properties.of().lightLevel(state -> 15).noCollission().noOcclusion().noLootTable());
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(properties -> new LaserLightBlock());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos position, RandomSource random) {
        if (level.getBlockEntity(position) instanceof LaserLightBlockEntity light) light.recover();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new LaserLightBlockEntity(position, state);
    }
}

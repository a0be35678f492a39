// Stand-in for AE2LT's OverloadProcessingFactoryBlock: the overload processing factory's block; its
// block entity ticks on the server.
package com.moakiee.ae2lt.block;

import com.moakiee.ae2lt.blockentity.OverloadProcessingFactoryBlockEntity;
import com.moakiee.ae2lt.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Creates the factory's block entity and gives the server, for the factory's entity type only, a
 * ticker calling its static serverTick; otherwise null.
 */
public class OverloadProcessingFactoryBlock extends Block implements EntityBlock {
    public OverloadProcessingFactoryBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OverloadProcessingFactoryBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide || type != ModBlocks.OVERLOAD_PROCESSING_FACTORY_ENTITY.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<OverloadProcessingFactoryBlockEntity>)
                        OverloadProcessingFactoryBlockEntity::serverTick;
    }
}

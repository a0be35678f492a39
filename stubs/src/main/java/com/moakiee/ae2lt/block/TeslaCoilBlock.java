// Stand-in for AE2LT's TeslaCoilBlock: the Tesla coil's block; its block entity ticks on the server
// and its contents drop when it is removed.
package com.moakiee.ae2lt.block;

import com.moakiee.ae2lt.blockentity.TeslaCoilBlockEntity;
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
 * Creates the coil's entity, ticks it on the server only, and drops its contents when the block
 * becomes a different block, before the parent's onRemove runs.
 */
public class TeslaCoilBlock extends Block implements EntityBlock {
    public TeslaCoilBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TeslaCoilBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide || type != ModBlocks.TESLA_COIL_ENTITY.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<TeslaCoilBlockEntity>) TeslaCoilBlockEntity::serverTick;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(pos) instanceof TeslaCoilBlockEntity coil) {
            coil.dropContents(level, pos);
        }
        super.onRemove(state, level, pos, replacement, moved);
    }
}

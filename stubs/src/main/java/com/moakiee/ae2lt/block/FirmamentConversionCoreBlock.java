// Stand-in for AE2LT's FirmamentConversionCoreBlock: the firmament conversion core's block, whose
// block entity ticks on the server.
package com.moakiee.ae2lt.block;

import com.moakiee.ae2lt.blockentity.FirmamentConversionCoreBlockEntity;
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
 * Creates the core's block entity and gives the server a ticker only for the core's own entity
 * type; the client and other types get null.
 */
public class FirmamentConversionCoreBlock extends Block implements EntityBlock {
    public FirmamentConversionCoreBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FirmamentConversionCoreBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide || type != ModBlocks.FIRMAMENT_CONVERSION_CORE_ENTITY.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<FirmamentConversionCoreBlockEntity>)
                        FirmamentConversionCoreBlockEntity::serverTick;
    }
}

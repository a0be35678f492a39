// Stand-in for AE2LT's LightningCollectorBlock: the block of the lightning collector.
package com.moakiee.ae2lt.block;

import com.moakiee.ae2lt.blockentity.LightningCollectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Creates the collector's block entity; with no ticker given, that entity gets none.
 */
public class LightningCollectorBlock extends Block implements EntityBlock {
    public LightningCollectorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LightningCollectorBlockEntity(pos, state);
    }
}

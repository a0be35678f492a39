// Stand-in for AE2LT's OverloadedControllerBlock: the block of the wired overloaded controller, the
// heart of an ME grid.
package com.moakiee.ae2lt.block;

import com.moakiee.ae2lt.blockentity.OverloadedControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class OverloadedControllerBlock extends Block implements EntityBlock {
    public OverloadedControllerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OverloadedControllerBlockEntity(pos, state);
    }
}

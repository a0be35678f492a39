// Stand-in for AE2LT's OverloadedInterfaceBlock: the block of the overloaded interface, an ME
// network port that other machines connect to.
package com.moakiee.ae2lt.block;

import com.moakiee.ae2lt.blockentity.OverloadedInterfaceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class OverloadedInterfaceBlock extends Block implements EntityBlock {
    public OverloadedInterfaceBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OverloadedInterfaceBlockEntity(pos, state);
    }
}

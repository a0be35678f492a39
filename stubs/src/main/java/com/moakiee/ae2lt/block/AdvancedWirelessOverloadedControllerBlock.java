// Stand-in for AE2LT's AdvancedWirelessOverloadedControllerBlock: the block of the wireless
// overloaded controller that transmits a frequency.
package com.moakiee.ae2lt.block;

import com.moakiee.ae2lt.blockentity.AdvancedWirelessOverloadedControllerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each placed block gets a new controller block entity; no ticker is given, so that entity gets
 * none.
 */
public class AdvancedWirelessOverloadedControllerBlock extends Block implements EntityBlock {
    public AdvancedWirelessOverloadedControllerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AdvancedWirelessOverloadedControllerBlockEntity(pos, state);
    }
}

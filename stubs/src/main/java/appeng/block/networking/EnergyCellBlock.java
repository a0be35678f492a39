// Stand-in for AE2's EnergyCellBlock: the energy cell that stores a finite amount of AE power.
package appeng.block.networking;

import appeng.blockentity.networking.EnergyCellBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EnergyCellBlock extends Block implements EntityBlock {
    public EnergyCellBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnergyCellBlockEntity(pos, state);
    }
}

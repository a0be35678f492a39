// Stand-in for AE2's CreativeEnergyCellBlock: the energy cell that never runs out and powers the
// grid it joins.
package appeng.block.networking;

import appeng.blockentity.networking.CreativeEnergyCellBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeEnergyCellBlock extends Block implements EntityBlock {
    public CreativeEnergyCellBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CreativeEnergyCellBlockEntity(pos, state);
    }
}

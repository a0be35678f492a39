// Stand-in for AE2LT's overload device workbench block: holds a device workbench block entity and
// ticks it on the server.
package com.moakiee.ae2lt.block;

import com.moakiee.ae2lt.blockentity.OverloadDeviceWorkbenchBlockEntity;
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
 * Creates the workbench entity; on the server, for its own entity type only, the ticker casts the
 * entity and calls serverTick.
 */
public class OverloadDeviceWorkbenchBlock extends Block implements EntityBlock {
    public OverloadDeviceWorkbenchBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OverloadDeviceWorkbenchBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return !level.isClientSide && type == ModBlocks.OVERLOAD_DEVICE_WORKBENCH_ENTITY.get()
                ? (world, pos, blockState, entity) -> ((OverloadDeviceWorkbenchBlockEntity) entity).serverTick()
                : null;
    }
}

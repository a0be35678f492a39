// Stand-in for AE2's DriveBlock: the block of the ME drive.
package appeng.block.storage;

import appeng.blockentity.storage.DriveBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only creates the drive's block entity; unlike AE2's drive, this stub opens no menu when used.
 */
public class DriveBlock extends Block implements EntityBlock {
    public DriveBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DriveBlockEntity(pos, state);
    }
}

// Stand-in for Minecraft's LevelAccessor: a level's blocks, read and written.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockAndTintGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean hasChunkAt(BlockPos pos);

    long getGameTime();
}

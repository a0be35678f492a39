/*
 * Plain structure block for laser multiblock parts, in a glass and a solid variant. The glass
 * variant hides faces it shares with the same block and lets light and skylight through, while the
 * solid variant blocks light fully. Frame and port blocks open the structure menu through
 * FrameMenuAccess when used. Replacing any part with a different block notifies both the laser and
 * the workstation structure indexes.
 */
package dev.miveza.laser;

import dev.miveza.multiblock.FrameMenuAccess;
import dev.miveza.workstation.WorkstationStructureIndex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class LaserPartBlock extends Block {
    private final boolean glass;
    public LaserPartBlock(boolean glass) {
        super(BlockBehaviour.Properties.of().strength(4.0F).sound(glass ? SoundType.GLASS : SoundType.METAL).noOcclusion());
        this.glass = glass;
    }
    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) {
        // Glass skips faces it shares with another block of the same instance, so runs of glass
        // render as one pane.
        return glass && neighbor.is(this) || super.skipRendering(state, neighbor, direction);
    }
    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos position) {
        // Glass blocks no light; the solid variant blocks the full 15 levels.
        return glass ? 0 : 15;
    }
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos position) {
        return glass;
    }
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        return state.is(LaserContent.FRAME.get()) || state.is(LaserContent.PORT.get())
                ? FrameMenuAccess.use(level, position, player)
                : super.useWithoutItem(state, level, position, player, hit);
    }
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // Only a real change of block counts; a state change on the same block leaves the indexes
        // untouched.
        if (!state.is(replacement.getBlock())) {
            LaserStructureIndex.changed(level, position, true);
            WorkstationStructureIndex.removed(level, position);
        }
        super.onRemove(state, level, position, replacement, moved);
    }
}

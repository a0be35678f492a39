/*
 * Defines the chamber controller block: it faces horizontally with its front turned toward the
 * placer, it carries a SimulationControllerBlockEntity, and it opens the chamber menu on an
 * empty-handed use. When it is replaced by a different block, it unforms its chamber before the
 * block entity is removed.
 */
package dev.miveza.multiblock;

import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.OrientationStrategies;
import appeng.block.AEBaseEntityBlock;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/** The chamber's controller, facing horizontally out of the middle of the shell's front edge. */
public final class SimulationControllerBlock extends AEBaseEntityBlock<SimulationControllerBlockEntity> {
    /**
     * checkStructure reads this facing to place the shell relative to the controller.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public SimulationControllerBlock() {
        super(BlockBehaviour.Properties.of().strength(4.0F).sound(SoundType.METAL));
        // North is only the default; getStateForPlacement sets the facing a placed controller
        // actually gets.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.horizontalFacing();
    }

    @Override
    protected MapCodec<? extends SimulationControllerBlock> codec() {
        // The codec ignores the properties it is given, because the constructor fixes them.
        return simpleCodec(properties -> new SimulationControllerBlock());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns toward the placer.
        return super.getStateForPlacement(context).setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new SimulationControllerBlockEntity(position, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        // The menu opens only on the server. The client still reports success, so the use is
        // consumed on both sides.
        if (!level.isClientSide && level.getBlockEntity(position) instanceof SimulationControllerBlockEntity host) {
            MenuOpener.open(MultiblockContent.MENU.get(), player, MenuLocators.forBlockEntity(host));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** A controller that goes unforms its chamber, so the shell's parts can join another one. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // A state change that keeps the same block, such as a new facing, keeps the chamber. Only
        // a different block unforms it, and this must happen before super.onRemove drops the block
        // entity.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(position) instanceof SimulationControllerBlockEntity host) {
            host.invalidateStructure();
        }
        super.onRemove(state, level, position, replacement, moved);
    }
}

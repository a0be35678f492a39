/*
 * Block for each laser machine kind, backed by LaserMachineBlockEntity. The kind is fixed per
 * block instance and decides how placement orients the machine. A server-only ticker drives the
 * block entity, right-clicking rechecks the structure before opening the shared laser menu, and
 * replacing the block with a different one notifies the block entity through memberRemoved.
 */
package dev.miveza.laser;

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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public final class LaserMachineBlock extends AEBaseEntityBlock<LaserMachineBlockEntity> {
    /**
     * Uses the standard six-way facing property.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    private final LaserKind kind;
    public LaserMachineBlock(LaserKind kind) {
        super(BlockBehaviour.Properties.of().strength(4.0F).sound(SoundType.METAL).noOcclusion());
        this.kind = kind;
        // Machines default to facing north until placement sets a facing.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }
    public LaserKind kind() {
        return kind;
    }
    @Override
    public IOrientationStrategy getOrientationStrategy() {
        return OrientationStrategies.facing();
    }
    @Override
    protected MapCodec<? extends LaserMachineBlock> codec() {
        // The codec rebuilds the block with this instance's kind and ignores the properties it is
        // given.
        return simpleCodec(properties -> new LaserMachineBlock(kind));
    }
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Deflectors take the opposite of the player's horizontal direction, so they never face up
        // or down. Other kinds take the opposite of the nearest look direction, which may be
        // vertical; a player looking north places an emitter facing south.
        Direction facing = kind == LaserKind.DEFLECTOR
                ? context.getHorizontalDirection().getOpposite()
                : context.getNearestLookingDirection().getOpposite();
        return super.getStateForPlacement(context).setValue(FACING, facing);
    }
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new LaserMachineBlockEntity(position, state);
    }
    public BlockEntityType<LaserMachineBlockEntity> getBlockEntityType() {
        return LaserContent.MACHINE_ENTITY.get();
    }
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns a ticker only on the server and only for the machine type; null leaves client
        // copies unticked.
        return !level.isClientSide && type == getBlockEntityType()
                ? (world, position, blockState, entity) -> ((LaserMachineBlockEntity) entity).tick()
                : null;
    }
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        // The structure is rechecked each time the menu opens, so the menu starts with the current
        // formed state.
        if (!level.isClientSide && level.getBlockEntity(position) instanceof LaserMachineBlockEntity host) {
            host.checkStructure();
            MenuOpener.open(LaserContent.MENU.get(), player, MenuLocators.forBlockEntity(host));
        }
        // Reports success on both sides, while the menu is opened only on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    @Override
    public void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // A state change to the same block, such as a new facing, is not treated as removal; the
        // notice is sent before super removes the block entity.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(position) instanceof LaserMachineBlockEntity host) {
            host.memberRemoved();
        }
        super.onRemove(state, level, position, replacement, moved);
    }
}

package dev.miveza.multiblock;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A shell or floor block of the chamber. Each holds a SimulationMemberBlockEntity that records
 * the controller it belongs to; FORMED is set while it is part of a formed chamber.
 */
public class SimulationPartBlock extends BaseEntityBlock {
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    /** FRAME is the shell; the others are the floor modules. */
    public enum Kind {
        FRAME, T1, T2, T3, FORTUNE, OVERLOAD, SMELTING, PRIMORDIAL
    }

    private final Kind kind;

    public SimulationPartBlock(Kind kind) {
        super(BlockBehaviour.Properties.of().strength(4.0F).sound(SoundType.METAL).noOcclusion());
        this.kind = kind;
        registerDefaultState(defaultBlockState().setValue(FORMED, false));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec rebuilds a block of this instance's kind.
        return simpleCodec(properties -> new SimulationPartBlock(kind));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // An entity block draws nothing by default; parts show their block model.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new SimulationMemberBlockEntity(position, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        // Only the frame block opens the owning chamber's menu; glass and modules keep the
        // default use.
        return state.is(MultiblockContent.FRAME.get())
                ? FrameMenuAccess.use(level, position, player)
                : super.useWithoutItem(state, level, position, player, hit);
    }
}

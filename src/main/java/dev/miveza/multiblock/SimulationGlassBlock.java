/*
 * Part block of kind FRAME drawn as a thin pane, with a FACE property choosing which side the pane
 * sits against. It merges visually with neighbouring panes of the same face. When broken, it drops
 * whatever original block its member block entity remembers.
 */
package dev.miveza.multiblock;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SimulationGlassBlock extends SimulationPartBlock {
    public static final DirectionProperty FACE = DirectionProperty.create("face");

    public SimulationGlassBlock() {
        super(SimulationPartBlock.Kind.FRAME);
        // FACE defaults to NORTH.
        registerDefaultState(defaultBlockState().setValue(FACE, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec ignores its input and creates a fresh block with default settings.
        return simpleCodec(p -> new SimulationGlassBlock());
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder); builder.add(FACE);
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state, final BlockGetter level,
            final BlockPos pos, final CollisionContext context) {
        // Each pane is 1/16 thick and sits 3/16 in from the side named by FACE. NORTH spans z 3 to
        // 4 and SOUTH z 12 to 13.
        return switch (state.getValue(FACE)) {
            case NORTH -> box(0, 0, 3, 16, 16, 4);
            case SOUTH -> box(0, 0, 12, 16, 16, 13);
            case WEST -> box(3, 0, 0, 4, 16, 16);
            case EAST -> box(12, 0, 0, 13, 16, 16);
            case UP -> box(0, 12, 0, 16, 13, 16);
            case DOWN -> box(0, 3, 0, 16, 4, 16);
        };
    }

    @Override
    protected boolean skipRendering(
            final BlockState state, final BlockState adjacentState, final Direction side) {
        // Hides faces between two glass blocks with the same FACE so a flat wall of panes renders
        // as one surface.
        return (adjacentState.is(this) && state.getValue(FACE) == adjacentState.getValue(FACE))
                || super.skipRendering(state, adjacentState, side);
    }

    @Override
    public List<ItemStack> getDrops(final BlockState state, final LootParams.Builder builder) {
        var blockEntity = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // Drops what the remembered original block would drop by swapping the loot context's block
        // state. Without a remembered block, the glass drops nothing.
        if (blockEntity instanceof SimulationMemberBlockEntity member && member.originalForDrops() != null) {
            var original = member.originalForDrops();
            return original.getDrops(builder.withParameter(LootContextParams.BLOCK_STATE, original));
        }
        return List.of();
    }
}

/*
 * Controller block of the workstation, with a horizontal facing and a FORMED flag in its state. A
 * right-click opens the workstation menu, but only on the server. When the block is broken,
 * getDrops saves the block entity's machine into the dropped item under "Workstation", and
 * setPlacedBy loads that compound back into the new block entity. onRemove and getDrops work
 * through the host: the host is told to preserve its contents when a different block replaces this
 * one, and it can cancel the controller drop or be told that a drop was built.
 */
package dev.miveza.workstation;

import java.util.List;

import appeng.api.orientation.IOrientationStrategy;
import appeng.api.orientation.OrientationStrategies;
import appeng.block.AEBaseEntityBlock;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The workstation's controller. Its drop carries the machine's saved contents under
 * "Workstation", and placing that item loads them back.
 */
public final class HighEnergyWorkstationBlock extends AEBaseEntityBlock<HighEnergyWorkstationBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Added to the state definition in createBlockStateDefinition, so the constructor's default
     * state can set it to false.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public HighEnergyWorkstationBlock() {
        super(BlockBehaviour.Properties.of().strength(4.0F).sound(SoundType.METAL).noOcclusion());
        // Default state faces north and starts unformed. setValue needs each property already in
        // the state definition, and that definition is built during the super constructor.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(FORMED, false));
    }

    @Override
    public IOrientationStrategy getOrientationStrategy() {
        // Horizontal placement, matching FACING, which only holds the four horizontal directions.
        return OrientationStrategies.horizontalFacing();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // FORMED goes in after the parent's properties, so whatever the parent declares is kept.
        builder.add(FORMED);
    }

    @Override
    protected MapCodec<HighEnergyWorkstationBlock> codec() {
        // The codec ignores the properties it is given and always builds a block with this class's
        // fixed strength and sound.
        return simpleCodec(properties -> new HighEnergyWorkstationBlock());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        // The client only returns a result; the server finds the host and opens the menu.
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        if (!level.isClientSide && level.getBlockEntity(position) instanceof HighEnergyWorkstationBlockEntity host) {
            WorkstationMenuAccess.open(host, position, player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // Replaced by another block: the host keeps its contents in a replacement drop first.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(position) instanceof HighEnergyWorkstationBlockEntity host) {
            // The check skips state changes within this block, such as FORMED or FACING flipping,
            // because those keep the same block. The call must come before super.onRemove, which
            // can remove the block entity the host lives in.
            host.preserveOnReplacement();
        }
        super.onRemove(state, level, position, replacement, moved);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // With no block entity in the loot context, or one of another type, the ordinary loot
        // table decides.
        if (!(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof HighEnergyWorkstationBlockEntity host)) {
            return super.getDrops(state, params);
        }
        // The host can refuse the controller item altogether, and then nothing drops.
        if (host.suppressControllerDrop()) return List.of();
        ItemStack stack = new ItemStack(this);
        CompoundTag tag = new CompoundTag();
        // The machine's save is nested under "Workstation" in the stack's custom data. The
        // registry access lets registry-bound contents be encoded.
        tag.put("Workstation", host.saveMachine(params.getLevel().registryAccess()));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Called only after the stack holds the saved machine, so the host learns that its
        // contents now travel in the drop.
        host.markDropPrepared();
        return List.of(stack);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Nothing is loaded from a plain controller item without the "Workstation" key. The tag is
        // copied before reading, and it is read only after super.setPlacedBy has finished placing
        // the block.
        if (data != null && data.contains("Workstation") && level.getBlockEntity(position) instanceof HighEnergyWorkstationBlockEntity host) {
            host.loadMachine(data.copyTag().getCompound("Workstation"), level.registryAccess());
        }
    }
}

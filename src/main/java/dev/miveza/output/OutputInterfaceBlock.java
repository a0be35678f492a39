/*
 * Provides the output interface block, which opens the interface menu on the server and carries
 * the entity's pending refunds through breaking and placing. getDrops saves those refunds into the
 * dropped item's custom data under "OutputOwnedRefunds", and setPlacedBy loads them into the new
 * entity. onRemove lets the entity preserve its refunds when a different block takes the cell. The
 * entity can also suppress the drop entirely. It is told through markDropPrepared once a drop has
 * been built.
 */
package dev.miveza.output;

import appeng.block.AEBaseEntityBlock;
import appeng.menu.locator.MenuLocators;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The output interface block. Its drop carries the pending refunds under "OutputOwnedRefunds", and
 * placing that item loads them back.
 */
public final class OutputInterfaceBlock extends AEBaseEntityBlock<OutputInterfaceBlockEntity> {
    public OutputInterfaceBlock() {
        super(BlockBehaviour.Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
    }

    @Override
    protected MapCodec<OutputInterfaceBlock> codec() {
        // The codec ignores the decoded properties and builds a block with the fixed properties
        // from the constructor.
        return simpleCodec(properties -> new OutputInterfaceBlock());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player player, BlockHitResult hit) {
        // The menu opens only on the server; sidedSuccess still reports success on both sides.
        if (!level.isClientSide && level.getBlockEntity(position) instanceof OutputInterfaceBlockEntity host) {
            host.openMenu(player, MenuLocators.forBlockEntity(host));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean moved) {
        // Replaced by another block: pending refunds go into a replacement drop first.
        if (!state.is(replacement.getBlock()) && level.getBlockEntity(position) instanceof OutputInterfaceBlockEntity host) {
            host.preserveOnReplacement();
        }
        // Preservation runs before super, while the block entity at this position is still read in
        // this method.
        super.onRemove(state, level, position, replacement, moved);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // With no output interface entity in the loot context, the block falls back to its
        // ordinary drops.
        if (!(params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof OutputInterfaceBlockEntity host)) {
            return super.getDrops(state, params);
        }
        // A suppressed drop yields nothing at all, not even the block item.
        if (host.suppressOutputDrop()) return List.of();
        ItemStack stack = new ItemStack(this);
        // The custom data is written only when refunds are pending, so an empty interface drops a
        // plain item.
        if (!host.getPendingRefunds().isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.put("OutputOwnedRefunds", host.saveOwnedRefunds(params.getLevel().registryAccess()));
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        // The entity is marked only after the stack carrying its refunds has been built.
        host.markDropPrepared();
        List<ItemStack> drops = new ArrayList<>();
        drops.add(stack);
        // Further drops come after the block item, gathered from the entity's own position.
        host.addAdditionalDrops(params.getLevel(), host.getBlockPos(), drops);
        return drops;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Refunds are restored only when the item carries the key and the placed block holds an
        // output interface entity.
        if (data != null && data.contains("OutputOwnedRefunds") && level.getBlockEntity(position) instanceof OutputInterfaceBlockEntity host) {
            host.loadOwnedRefunds(data.copyTag().getCompound("OutputOwnedRefunds"), level.registryAccess());
        }
    }
}

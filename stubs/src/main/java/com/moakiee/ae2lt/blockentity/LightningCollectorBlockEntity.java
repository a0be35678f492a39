// Stand-in for AE2LT's LightningCollectorBlockEntity: the block entity that captures lightning
// strikes into the ME network, holding one installed crystal.
package com.moakiee.ae2lt.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class LightningCollectorBlockEntity extends BlockEntity {
    private ItemStack installedCrystal = ItemStack.EMPTY;

    public LightningCollectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getInstalledCrystal() {
        return installedCrystal;
    }
}

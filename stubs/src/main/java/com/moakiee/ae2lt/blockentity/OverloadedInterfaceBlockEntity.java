// Stand-in for AE2LT's OverloadedInterfaceBlockEntity: the overloaded interface's block entity, a
// node of the ME grid that joins the grid of whatever it touches.
package com.moakiee.ae2lt.blockentity;

import com.moakiee.ae2lt.registry.ModBlocks;

import appeng.blockentity.grid.AENetworkedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class OverloadedInterfaceBlockEntity extends AENetworkedBlockEntity {
    public OverloadedInterfaceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.OVERLOADED_INTERFACE_ENTITY.get(), pos, state);
    }
}

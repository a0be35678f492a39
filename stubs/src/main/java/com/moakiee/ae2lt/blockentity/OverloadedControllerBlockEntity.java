// Stand-in for AE2LT's OverloadedControllerBlockEntity: the wired overloaded controller, a node of
// the ME grid that joins the grid of whatever it touches.
package com.moakiee.ae2lt.blockentity;

import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.moakiee.ae2lt.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class OverloadedControllerBlockEntity extends AENetworkedBlockEntity {
    public OverloadedControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.OVERLOADED_CONTROLLER_ENTITY.get(), pos, state);
    }
}

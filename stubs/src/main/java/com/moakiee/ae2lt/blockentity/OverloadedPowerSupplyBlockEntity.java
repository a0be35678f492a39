// Stand-in for AE2LT's OverloadedPowerSupplyBlockEntity: the power supply the connector selects as a
// host. This host does not place one; the type is what the connector tells apart.
package com.moakiee.ae2lt.blockentity;

import appeng.blockentity.grid.AENetworkedBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class OverloadedPowerSupplyBlockEntity extends AENetworkedBlockEntity {
    public OverloadedPowerSupplyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}

// Stand-in for AE2's CreativeEnergyCellBlockEntity: a grid node whose power storage is always
// full, so the grid it is in is powered.
package appeng.blockentity.networking;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.core.definitions.AEBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeEnergyCellBlockEntity extends AENetworkedBlockEntity implements IAEPowerStorage {
    public CreativeEnergyCellBlockEntity(BlockPos pos, BlockState state) {
        super(AEBlockEntities.CREATIVE_ENERGY_CELL.get(), pos, state);
        getMainNode().addService(IAEPowerStorage.class, this);
    }

    @Override
    public double getAECurrentPower() {
        return Long.MAX_VALUE / 10000.0;
    }

    /** Gives all that is asked: it never runs down. */
    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        return amount;
    }
}

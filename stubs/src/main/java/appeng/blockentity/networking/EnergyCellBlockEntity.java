// Stand-in for AE2's EnergyCellBlockEntity: a grid node with a finite store of AE power, which
// powers its grid while it holds some.
package appeng.blockentity.networking;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.core.definitions.AEBlockEntities;
import appeng.me.Grid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class EnergyCellBlockEntity extends AENetworkedBlockEntity implements IAEPowerStorage {
    private static final double MAX_POWER = 200_000;

    private double stored;

    public EnergyCellBlockEntity(BlockPos pos, BlockState state) {
        super(AEBlockEntities.ENERGY_CELL.get(), pos, state);
        getMainNode().addService(IAEPowerStorage.class, this);
    }

    @Override
    public double getAECurrentPower() {
        return stored;
    }

    public double getAEMaxPower() {
        return MAX_POWER;
    }

    /** Stores what fits and returns the overflow. */
    public double injectAEPower(double amount, Actionable mode) {
        double accepted = Math.clamp(amount, 0, MAX_POWER - stored);
        if (mode == Actionable.MODULATE) {
            setStored(stored + accepted);
        }
        return amount - accepted;
    }

    /** Draws up to amount (scaled by the multiplier) and returns what was drawn, unscaled. */
    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double drawn = Math.clamp(amount * multiplier.multiplier, 0, stored);
        if (mode == Actionable.MODULATE) {
            setStored(stored - drawn);
        }
        return drawn / multiplier.multiplier;
    }

    private void setStored(double next) {
        boolean wasEmpty = stored <= 0;
        stored = next;
        saveChanges();
        // The grid is powered while a store holds power, so its nodes hear of a fill or an empty.
        if (wasEmpty != stored <= 0 && getMainNode().getGrid() instanceof Grid grid) {
            grid.refreshStates();
        }
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putDouble("internalCurrentPower", stored);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        stored = Math.clamp(tag.getDouble("internalCurrentPower"), 0, MAX_POWER);
    }
}

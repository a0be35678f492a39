package dev.miveza.multiblock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** Records which chamber controller, by position and identity, keeps this light. */
public final class SimulationLightBlockEntity extends BlockEntity {
    @Nullable private BlockPos owner;
    @Nullable private UUID ownerIdentity;

    public SimulationLightBlockEntity(BlockPos position, BlockState state) {
        super(MultiblockContent.LIGHT_ENTITY.get(), position, state);
    }

    /**
     * The light's cell in a chamber: the middle of the cube, rounding down for even sizes as the
     * controller's placement does. Size 3 gives min + (1, 1, 1), size 4 also min + (1, 1, 1).
     */
    public static BlockPos center(BlockPos min, int size) {
        int middle = (size - 1) / 2;
        return min.offset(middle, middle, middle);
    }

    /** True only for the controller at the recorded position with the recorded identity. */
    public boolean ownedBy(SimulationControllerBlockEntity host) {
        return owner != null && owner.equals(host.getBlockPos()) && host.identity().equals(ownerIdentity);
    }

    public void bind(SimulationControllerBlockEntity host) {
        owner = host.getBlockPos().immutable();
        ownerIdentity = host.identity();
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null && ownerIdentity != null) {
            tag.putLong("Owner", owner.asLong());
            tag.putUUID("OwnerIdentity", ownerIdentity);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        boolean bound = tag.contains("Owner") && tag.hasUUID("OwnerIdentity");
        owner = bound ? BlockPos.of(tag.getLong("Owner")) : null;
        ownerIdentity = bound ? tag.getUUID("OwnerIdentity") : null;
    }
}

package dev.miveza.multiblock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The record a chamber part keeps of its controller: the controller's position and identity, and
 * the block this cell held before the chamber converted it (what it drops).
 */
public final class SimulationMemberBlockEntity extends BlockEntity {
    @Nullable private BlockPos owner;
    @Nullable private UUID ownerIdentity;
    @Nullable private BlockState original;

    public SimulationMemberBlockEntity(BlockPos position, BlockState state) {
        super(MultiblockContent.MEMBER_ENTITY.get(), position, state);
    }

    /** The position of the controller this part is bound to, or null when unbound. */
    @Nullable public BlockPos owner() {
        return owner;
    }

    /** True only for the controller at the bound position with the bound identity. */
    public boolean ownedBy(SimulationControllerBlockEntity host) {
        return owner != null && owner.equals(host.getBlockPos()) && host.identity().equals(ownerIdentity);
    }

    public void bind(SimulationControllerBlockEntity host, @Nullable BlockState original) {
        owner = host.getBlockPos().immutable();
        ownerIdentity = host.identity();
        this.original = original;
        setChanged();
    }

    /** Forgets the controller, only when it is the one bound, so the part can join another chamber. */
    public void release(SimulationControllerBlockEntity host) {
        if (!ownedBy(host)) return;
        owner = null;
        ownerIdentity = null;
        original = null;
        setChanged();
    }

    /** The block this cell held before conversion, or null when it has none. */
    @Nullable public BlockState originalForDrops() {
        return original;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null && ownerIdentity != null) {
            tag.putLong("Owner", owner.asLong());
            tag.putUUID("OwnerIdentity", ownerIdentity);
        }
        if (original != null) tag.put("Original", NbtUtils.writeBlockState(original));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An owner is only kept together with its identity.
        boolean bound = tag.contains("Owner") && tag.hasUUID("OwnerIdentity");
        owner = bound ? BlockPos.of(tag.getLong("Owner")) : null;
        ownerIdentity = bound ? tag.getUUID("OwnerIdentity") : null;
        original = tag.contains("Original")
                ? NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompound("Original"))
                : null;
    }
}

/*
 * Keeps a light cell block in place while laser machines hold leases on it, and turns the cell
 * back into air once every lease is gone. Machines call claim to add or renew a lease keyed by
 * their identity and tied to their position, and release drops that lease at once. recover removes
 * leases that have run out or whose source is no longer the matching machine, and it schedules
 * another block tick 20 ticks later while any lease remains. Leases are saved with their absolute
 * expiry game time and are clamped on load, so a saved lease lasts at most one lease length after
 * loading.
 */
package dev.miveza.laser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LaserLightBlockEntity extends BlockEntity {
    /**
     * Caps the number of distinct owners: a new machine is refused once 32 leases are held, and
     * loading reads at most 32 saved entries.
     */
    private static final int MAX_OWNERS = 32;
    /**
     * until is an absolute game time, not a remaining count.
     */
    private record Lease(BlockPos source, long until) {
    }
    /**
     * Insertion order is kept, so saves write leases in the order they were first claimed.
     */
    private final Map<UUID, Lease> owners = new LinkedHashMap<>();
    /**
     * Lease length in ticks; claim renews a lease only when half or less of it remains.
     */
    static final int LEASE_TICKS = 60;
    public LaserLightBlockEntity(BlockPos position, BlockState state) {
        super(LaserContent.LIGHT_ENTITY.get(), position, state);
    }
    public boolean claim(LaserMachineBlockEntity host) {
        // Client copies, hosts in another level and removed machines never get a lease.
        if (level == null || level.isClientSide || level != host.getLevel() || host.isRemoved()) {
            return false;
        }
        // A host that already holds a lease may renew it even when the cap is reached.
        if (!owners.containsKey(host.identity()) && owners.size() >= MAX_OWNERS) {
            return false;
        }
        long now = level.getGameTime();
        Lease previous = owners.get(host.identity());
        // Rewrites only a new lease, a lease whose source moved, or one with 30 or fewer ticks
        // left. For example, a lease until 1060 claimed at 1020 has 40 left and is kept; at 1030
        // it has 30 left and becomes 1090. This spares a save mark on most calls, and the method
        // returns true either way.
        if (previous == null || !previous.source().equals(host.getBlockPos()) || previous.until() - now <= LEASE_TICKS / 2L) {
            owners.put(host.identity(), new Lease(host.getBlockPos().immutable(), now + LEASE_TICKS));
            setChanged();
        }
        return true;
    }
    public void release(LaserMachineBlockEntity host) {
        Lease lease = owners.get(host.identity());
        // A lease under this identity that points at a different position is left alone.
        if (lease != null && lease.source().equals(host.getBlockPos())) {
            owners.remove(host.identity());
            setChanged();
            // Dropping the last lease removes the cell right away instead of waiting for the next
            // recover.
            removeIfUnclaimed();
        }
    }
    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            long maximum = level.getGameTime() + LEASE_TICKS;
            // A saved expiry more than one lease length ahead is cut to now + 60; earlier expiries
            // stay, so leases that are already past are dropped on the first recover.
            owners.replaceAll((id, lease) -> new Lease(lease.source(), Math.min(lease.until(), maximum)));
            // Starts the 20-tick cycle on the server side.
            level.scheduleTick(worldPosition, getBlockState().getBlock(), 20);
        }
    }
    public void recover() {
        // A block entity that no longer sits at its own position does not prune or reschedule.
        if (level == null || level.isClientSide || level.getBlockEntity(worldPosition) != this) {
            return;
        }
        long now = level.getGameTime();
        boolean changed = owners.entrySet().removeIf(entry -> {
            Lease lease = entry.getValue();
            // Expired leases are dropped even if their source chunk is unloaded.
            if (lease.until() <= now) {
                return true;
            }
            // While the source chunk is unloaded, the lease is kept until it expires, because the
            // source can't be inspected.
            if (!level.hasChunkAt(lease.source())) {
                return false;
            }
            BlockEntity source = level.getBlockEntity(lease.source());
            // Dropped when the source position holds no machine, holds a removed one, or holds a
            // machine with a different identity.
            return !(source instanceof LaserMachineBlockEntity host)
                    || host.isRemoved()
                    || !entry.getKey().equals(host.identity());
        });
        if (changed) {
            setChanged();
        }
        // An empty owner map ends the tick cycle; otherwise another check is scheduled.
        if (!removeIfUnclaimed()) {
            level.scheduleTick(worldPosition, getBlockState().getBlock(), 20);
        }
    }
    private boolean removeIfUnclaimed() {
        // Returns true whenever the server-side map is empty, even when the block is not replaced,
        // so recover stops rescheduling in that case too.
        if (!owners.isEmpty() || level == null || level.isClientSide) {
            return false;
        }
        // Only replaces the block with air while this instance still occupies a loaded position
        // that holds the light block.
        if (level.hasChunkAt(worldPosition)
                && level.getBlockEntity(worldPosition) == this
                && getBlockState().is(LaserContent.LIGHT.get())) {
            level.setBlockAndUpdate(worldPosition, Blocks.AIR.defaultBlockState());
        }
        return true;
    }
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag leases = new ListTag();
        owners.forEach((id, lease) -> {
            CompoundTag saved = new CompoundTag();
            saved.putUUID("Id", id);
            // The position is stored as a single packed long.
            saved.putLong("Source", lease.source().asLong());
            saved.putLong("Until", lease.until());
            leases.add(saved);
        });
        tag.put("Owners", leases);
    }
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owners.clear();
        // 10 is the NBT tag type for compounds, so entries of any other type are not read.
        ListTag leases = tag.getList("Owners", 10);
        // Entries past the cap and entries without an Id are skipped; a repeated Id overwrites the
        // earlier entry.
        for (int index = 0; index < Math.min(MAX_OWNERS, leases.size()); index++) {
            CompoundTag saved = leases.getCompound(index);
            if (saved.hasUUID("Id")) {
                owners.put(saved.getUUID("Id"), new Lease(BlockPos.of(saved.getLong("Source")), saved.getLong("Until")));
            }
        }
    }
}

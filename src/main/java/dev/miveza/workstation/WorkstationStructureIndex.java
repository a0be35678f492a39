/*
 * Tracks, for each server level, which controller has claimed each structure block, so two
 * workstations cannot share a cell. A controller calls bind with its member positions to take them
 * and release to give them up. Each lookup revalidates the claim, and a claim is dropped once its
 * controller is gone, has been replaced or no longer reports a claimed structure. Block place and
 * break events, hooked up once by register, go through changed to mark the owning controller's
 * structure dirty, while removed invalidates it outright.
 */
package dev.miveza.workstation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Server-side ownership table that prevents two controllers claiming one block. */
public final class WorkstationStructureIndex {
    /**
     * Ties a position to a controller position and to the identity of the block entity there, so a
     * new block entity at the same position does not inherit the claim.
     */
    private record Claim(BlockPos controller, UUID identity) {
    }

    private static final Map<Level, Map<BlockPos, Claim>> CLAIMS = new WeakHashMap<>();
    private static boolean registered;

    private WorkstationStructureIndex() {
    }

    private static Claim claim(Level level, BlockPos position) {
        Map<BlockPos, Claim> claims = CLAIMS.get(level);
        if (claims == null) {
            return null;
        }
        Claim claim = claims.get(position);
        if (claim == null) {
            return null;
        }
        // A stored claim is honoured only while its controller's chunk is loaded and the block
        // entity there is a live workstation that has the same identity and still reports
        // structureClaimed.
        if (!level.hasChunkAt(claim.controller())
            || !(level.getBlockEntity(claim.controller()) instanceof HighEnergyWorkstationBlockEntity host)
            || host.isRemoved()
            || !host.identity().equals(claim.identity())
            || !host.structureClaimed()) {
            // Removes every position that carries this stale claim, not just the position queried.
            claims.values().removeIf(value -> value.equals(claim));
            return null;
        }
        return claim;
    }

    public static boolean occupiedByOther(Level level, BlockPos position, BlockEntity host) {
        Claim claim = claim(level, position);
        // True when a valid claim exists and host is not its controller, compared by both position
        // and identity; a host that is not a workstation always counts as other.
        return claim != null && (!(host instanceof HighEnergyWorkstationBlockEntity station)
            || !claim.controller().equals(host.getBlockPos()) || !claim.identity().equals(station.identity()));
    }

    /** The controller that owns this position as part of its formed structure. */
    public static HighEnergyWorkstationBlockEntity owner(Level level, BlockPos position) {
        // Client levels and positions in unloaded chunks have no owner.
        if (level == null || level.isClientSide || !level.hasChunkAt(position)) {
            return null;
        }
        Claim claim = claim(level, position);
        if (claim == null) {
            return null;
        }
        // claim() has just confirmed that the block entity at the controller position is a
        // workstation, so the cast holds.
        HighEnergyWorkstationBlockEntity host = (HighEnergyWorkstationBlockEntity)
            level.getBlockEntity(claim.controller());
        // Revalidate the structure before trusting the formed flag.
        host.checkStructure();
        // checkStructure may release or change the claim, so the claim is looked up again; host is
        // returned only if that claim is unchanged and the structure is formed.
        return host.formed() && claim.equals(claim(level, position)) ? host : null;
    }

    /**
     * All-or-nothing: if any member is held by another controller, nothing changes and false is
     * returned. Otherwise the host's old claims are cleared first, which frees positions it no
     * longer covers, and every member is then mapped to one shared claim.
     */
    public static boolean bind(HighEnergyWorkstationBlockEntity host, Collection<BlockPos> members) {
        for (BlockPos pos : members) {
            if (occupiedByOther(host.getLevel(), pos, host)) {
                return false;
            }
        }
        release(host);
        Map<BlockPos, Claim> claims = CLAIMS.computeIfAbsent(host.getLevel(), ignored -> new HashMap<>());
        Claim claim = new Claim(host.getBlockPos().immutable(), host.identity());
        for (BlockPos pos : members) {
            // Keys are stored through immutable(), so a caller that later changes a mutable
            // BlockPos cannot alter the map.
            claims.put(pos.immutable(), claim);
        }
        return true;
    }

    public static void release(HighEnergyWorkstationBlockEntity host) {
        Map<BlockPos, Claim> claims = CLAIMS.get(host.getLevel());
        if (claims != null) {
            // Matches on both controller position and identity, so another block entity's claims
            // at the same position are left alone.
            claims.values().removeIf(claim -> claim.controller().equals(host.getBlockPos())
                && claim.identity().equals(host.identity()));
        }
    }

    /**
     * Only a position under a valid claim marks its controller dirty; any other block costs just
     * one lookup.
     */
    public static void changed(Level level, BlockPos pos) {
        Claim claim = claim(level, pos);
        if (claim != null && level.getBlockEntity(claim.controller()) instanceof HighEnergyWorkstationBlockEntity host) {
            host.markStructureDirty();
        }
    }

    /**
     * Unlike changed, this tells the owning controller outright that its structure is no longer
     * valid.
     */
    public static void removed(Level level, BlockPos pos) {
        Claim claim = claim(level, pos);
        if (claim != null && level.getBlockEntity(claim.controller()) instanceof HighEnergyWorkstationBlockEntity host) {
            host.invalidateStructure();
        }
    }

    /**
     * The flag stops repeated calls from adding the listeners twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent event) -> changed(
            (Level) event.getLevel(), event.getPos()));
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> {
            if (event.getLevel() instanceof Level level) {
                changed(level, event.getPos());
            }
        });
    }
}

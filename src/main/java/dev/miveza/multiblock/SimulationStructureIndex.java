/*
 * Keeps, for each level, a map from every cell of a controller's cubic structure to the
 * controllers that claim it, so callers can ask whether another chamber claims a cell or which
 * single controller owns it. Controllers call bind to record their whole box and release to drop
 * their own claims, and claims prunes stale entries lazily on every read. Place and break events
 * go through changed, which marks the claiming controllers dirty unless the current thread is
 * inside converting(Runnable). Owner lookups check the controller, call checkStructure, then read
 * the claims again before answering.
 */
package dev.miveza.multiblock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * World-global reverse index from structure cells to controller identities.
 *
 * <p>Block notifications only mark matching controllers dirty. Lookups of a cell's owner succeed
 * only when exactly one live controller claims it.
 */
public final class SimulationStructureIndex {
    /**
     * Per-thread nesting count for converting(Runnable): each call adds one while its work runs,
     * and any value above zero suppresses changed on that thread.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    /**
     * Record equality compares both position and identity, so a new controller at the same
     * position with a different identity counts as a different owner.
     */
    private record Owner(BlockPos controller, UUID identity) {}

    /**
     * Levels are weak keys, so a level's cell map does not by itself keep that level reachable.
     */
    private static final Map<Level, Map<BlockPos, Set<Owner>>> OWNERS = new WeakHashMap<>();
    /**
     * Stops register from adding the event listeners a second time.
     */
    private static boolean registered;

    private SimulationStructureIndex() {
    }

    /** Whether a chamber other than {@code host} claims the cell. */
    public static boolean occupied(net.minecraft.world.level.Level level, BlockPos pos,
            SimulationControllerBlockEntity host) {
        return occupiedByOther(level, pos, host);
    }

    public static boolean occupiedByOther(net.minecraft.world.level.Level level, BlockPos pos,
            BlockEntity host) {
        // Stale claims are pruned before the loop, so a removed or unformed controller never
        // counts as an occupant.
        Set<Owner> claims = claims(level, pos);
        if (claims == null) {
            return false;
        }
        // Returns true at the first claim that is not the host itself, which must match both
        // identity and position; a host that is not a controller skips nothing. With claims {A, B}
        // and host A, A is skipped and B returns true.
        for (Owner owner : claims) {
            if (host instanceof SimulationControllerBlockEntity chamber
                    && owner.identity.equals(chamber.identity())
                    && owner.controller.equals(chamber.getBlockPos())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /** The single controller whose bounded structure currently claims a cell, if any. */
    public static @Nullable SimulationControllerBlockEntity owner(net.minecraft.world.level.Level level, BlockPos pos) {
        // Only server levels with the cell's chunk loaded are answered.
        if (!(level instanceof ServerLevel) || !level.hasChunkAt(pos)) {
            return null;
        }
        Set<Owner> claims = claims(level, pos);
        // Zero claims, or two overlapping chambers, both give no owner.
        if (claims == null || claims.size() != 1) {
            return null;
        }
        Owner owner = claims.iterator().next();
        // Rejects the claim when the controller's chunk is unloaded, the block entity there is not
        // a controller of this level, it is removed, its identity changed, or the block is not the
        // controller block or differs from the entity's own state.
        if (!level.hasChunkAt(owner.controller)
                || !(level.getBlockEntity(owner.controller) instanceof SimulationControllerBlockEntity host)
                || host.getLevel() != level
                || host.isRemoved()
                || !host.identity().equals(owner.identity)
                || !level.getBlockState(owner.controller).is(MultiblockContent.CONTROLLER.get())
                || !level.getBlockState(owner.controller).equals(host.getBlockState())) {
            return null;
        }
        // Revalidate the controller's structure before trusting the claim.
        host.checkStructure();
        // Claims are read again because they may differ once checkStructure has run; the host
        // still has to be formed, loaded and the sole claimant.
        Set<Owner> currentClaims = claims(level, pos);
        return !host.isRemoved()
                && level.getBlockEntity(owner.controller) == host
                && host.identity().equals(owner.identity)
                && host.structure() != null
                && host.loaded()
                && currentClaims != null
                && currentClaims.size() == 1
                && currentClaims.contains(owner)
                ? host
                : null;
    }

    /**
     * Looks up a frame's controller through the live shell index. Each lookup verifies the current
     * host, the matching member reference, the formed flag, and that it is the unique current shell
     * claimant.
     */
    public static @Nullable SimulationControllerBlockEntity frameOwner(net.minecraft.world.level.Level level,
            BlockPos pos) {
        // Only frame blocks at a loaded position in a server level are looked up.
        if (!(level instanceof ServerLevel) || !level.hasChunkAt(pos)
                || !level.getBlockState(pos).is(MultiblockContent.FRAME.get())) {
            return null;
        }
        Set<Owner> claims = claims(level, pos);
        if (claims == null || claims.size() != 1) {
            return null;
        }
        Owner owner = claims.iterator().next();
        if (!level.hasChunkAt(owner.controller)
                || !(level.getBlockEntity(owner.controller) instanceof SimulationControllerBlockEntity host)
                || host.getLevel() != level
                || host.isRemoved()
                || !host.identity().equals(owner.identity)
                || !level.getBlockState(owner.controller).is(MultiblockContent.CONTROLLER.get())
                || !level.getBlockState(owner.controller).equals(host.getBlockState())) {
            return null;
        }
        host.checkStructure();
        Set<Owner> currentClaims = claims(level, pos);
        // After revalidation, the cell must also be listed among the structure's members, not
        // merely inside its box.
        if (host.isRemoved()
                || level.getBlockEntity(owner.controller) != host
                || !host.identity().equals(owner.identity)
                || host.structure() == null
                || !host.loaded()
                || !host.structure().members().contains(pos)) {
            return null;
        }
        BlockState state = level.getBlockState(pos);
        // The frame block must carry the formed property as true.
        if (!state.is(MultiblockContent.FRAME.get())
                || !state.getValue(SimulationPartBlock.FORMED)) {
            return null;
        }
        // The member block entity must point back at this host, and the re-read claims must still
        // name this owner alone.
        return level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity member
                && member.ownedBy(host)
                && currentClaims != null
                && currentClaims.size() == 1
                && currentClaims.contains(owner)
                ? host
                : null;
    }

    /**
     * Returns the live claim set for a cell or null, editing the index in place as a side effect.
     */
    private static @Nullable Set<Owner> claims(net.minecraft.world.level.Level level, BlockPos pos) {
        Map<BlockPos, Set<Owner>> owners = OWNERS.get(level);
        Set<Owner> claims = owners == null ? null : owners.get(pos);
        if (claims == null) {
            return null;
        }
        // Drop claims whose loaded controller is gone, replaced or no longer formed.
        claims.removeIf(owner -> {
            // Claims whose controller chunk is unloaded are kept, since the controller cannot be
            // checked.
            if (!level.hasChunkAt(owner.controller)) {
                return false;
            }
            BlockEntity candidate = level.getBlockEntity(owner.controller);
            return !(candidate instanceof SimulationControllerBlockEntity host)
                    || host.isRemoved()
                    || host.getLevel() != level
                    || !host.identity().equals(owner.identity)
                    || host.structure() == null;
        });
        if (claims.isEmpty()) {
            // Empty sets are removed, so a null result always means no claim at all.
            owners.remove(pos);
            return null;
        }
        return claims;
    }

    /** Records the live bounded shell now owned by {@code host}. */
    public static void bind(SimulationControllerBlockEntity host, SimulationStructure structure) {
        // Releasing first means a controller that reforms at a different size or position keeps no
        // cells from its old box.
        release(host);
        Map<BlockPos, Set<Owner>> owners = OWNERS.computeIfAbsent(host.getLevel(), ignored -> new HashMap<>());
        // An immutable copy keeps the owner's position from changing if the host's position object
        // is mutated later.
        Owner owner = new Owner(host.getBlockPos().immutable(), host.identity());
        // Claims size³ cells from min; with size 3 that is 27 cells, from min to min offset by (2,
        // 2, 2).
        for (int x = 0; x < structure.size(); x++) {
            for (int y = 0; y < structure.size(); y++) {
                for (int z = 0; z < structure.size(); z++) {
                    owners.computeIfAbsent(structure.min().offset(x, y, z), ignored -> new HashSet<>()).add(owner);
                }
            }
        }
    }

    /** Removes only claims asserted by {@code host}, preserving another chamber's overlap. */
    public static void release(SimulationControllerBlockEntity host) {
        Map<BlockPos, Set<Owner>> owners = OWNERS.get(host.getLevel());
        if (owners == null) {
            return;
        }
        // Every cell of the level is scanned: this owner is removed, and cells left with no
        // claimant are dropped.
        Owner owner = new Owner(host.getBlockPos(), host.identity());
        owners.entrySet().removeIf(entry -> {
            entry.getValue().remove(owner);
            return entry.getValue().isEmpty();
        });
    }

    /**
     * Only server-side levels reach the lookup below.
     */
    private static void changed(LevelAccessor accessor, BlockPos pos) {
        // Changes made while a controller is converting its own blocks are ignored.
        if (converting() || !(accessor instanceof Level level) || level.isClientSide) {
            return;
        }
        Map<BlockPos, Set<Owner>> owners = OWNERS.get(level);
        Set<Owner> claims = owners == null ? null : owners.get(pos);
        if (claims == null) {
            return;
        }
        // Iterates over a copy so the claim set can change while controllers are being marked
        // dirty.
        for (Owner owner : List.copyOf(claims)) {
            if (level.hasChunkAt(owner.controller)
                    && level.getBlockEntity(owner.controller) instanceof SimulationControllerBlockEntity host
                    && !host.isRemoved()
                    && host.identity().equals(owner.identity)) {
                // Only controllers that are still live and match the claimed identity are marked
                // dirty.
                host.markStructureDirty();
            }
        }
    }

    /**
     * Adds listeners for entity placement and block breaking, the only two block events this index
     * hears.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Placing or breaking a claimed block marks its controllers dirty.
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent event) ->
                changed(event.getLevel(), event.getPos()));
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) ->
                changed(event.getLevel(), event.getPos()));
    }

    /** Whether the current thread is inside a conversion. */
    public static boolean converting() {
        return DEPTH.get() > 0;
    }

    /**
     * The finally block restores the count even if the work throws, so nested and failed
     * conversions leave the depth balanced.
     */
    public static void converting(Runnable work) {
        DEPTH.set(DEPTH.get() + 1);
        try {
            work.run();
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
    }
}

/*
 * Tracks, per level, which laser controllers claim which block positions as members of their
 * formed structures, and which controller block entities exist on the server. bind and release
 * keep the position-to-owners map and the owner-to-members map in step. claims prunes stale owners
 * lazily on read, so occupiedByOther, frameOwner and touching see only live controllers or ones in
 * unloaded chunks. Block break and place events reach the claiming controllers through changed.
 * Registering or unregistering a controller, and chunk loads and unloads, invalidate the optical
 * caches in OpticalChanges.
 */
package dev.miveza.laser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

public final class LaserStructureIndex {
    /**
     * Equality needs both position and identity, so a replacement controller at the same position
     * with a new identity does not match the old claims.
     */
    private record Owner(BlockPos controller, UUID identity) {}

    /**
     * One position can hold several owners; occupiedByOther treats any foreign one as a conflict
     * and frameOwner requires exactly one.
     */
    private static final Map<Level, Map<BlockPos, Set<Owner>>> OWNERS = new WeakHashMap<>();
    /**
     * Reverse view of OWNERS, walked by release to unclaim positions without scanning the whole
     * level.
     */
    private static final Map<Level, Map<Owner, List<BlockPos>>> MEMBERS = new WeakHashMap<>();
    /**
     * Weak references keep this index from holding block entities alive; entries whose referent is
     * gone are dropped in controllers.
     */
    private static final Map<ServerLevel, Map<BlockPos, WeakReference<LaserMachineBlockEntity>>> CONTROLLERS = new WeakHashMap<>();
    /**
     * Guards the no-argument register so the event listeners are added once.
     */
    private static boolean registered;

    private LaserStructureIndex() {}

    /**
     * Same check as occupiedByOther, typed for a laser host.
     */
    public static boolean occupied(Level level, BlockPos pos, LaserMachineBlockEntity host) {
        return occupiedByOther(level, pos, host);
    }

    /**
     * Returns true as soon as a claim belongs to anyone but host. A claim is the host's own only
     * when both position and identity match, so a host that is not a laser controller never
     * matches and any claim counts against it.
     */
    public static boolean occupiedByOther(Level level, BlockPos pos, BlockEntity host) {
        Set<Owner> claims = claims(level, pos);
        if (claims == null) return false;
        for (var owner : claims) {
            if (host instanceof LaserMachineBlockEntity laser
                    && owner.controller.equals(laser.getBlockPos())
                    && owner.identity.equals(laser.identity())) continue;
            return true;
        }
        return false;
    }

    /**
     * Resolves the single controller owning a frame block at pos, or null; a frame claimed by
     * several controllers, or by none, has no owner.
     */
    public static @Nullable LaserMachineBlockEntity frameOwner(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel)
                || !level.hasChunkAt(pos)
                || !level.getBlockState(pos).is((Block) LaserContent.FRAME.get())) {
            return null;
        }
        Set<Owner> claims = claims(level, pos);
        if (claims == null || claims.size() != 1) return null;
        var owner = claims.iterator().next();
        // Validate the claimant before calling into it: chunk loaded, the same live laser entity
        // with the claimed identity, and its block state still a laser machine matching the
        // entity.
        if (!level.hasChunkAt(owner.controller)
                || !(level.getBlockEntity(owner.controller)
                instanceof LaserMachineBlockEntity host)
                || host.getLevel() != level
                || host.isRemoved()
                || !host.identity().equals(owner.identity)
                || !(level.getBlockState(owner.controller).getBlock()
                instanceof LaserMachineBlock)
                || !level.getBlockState(owner.controller)
                .equals(host.getBlockState())) return null;
        // checkStructure may rebind or release this host and so change the claims, hence
        // everything is checked again, including that pos still maps to a FRAME part at its offset
        // from the controller.
        host.checkStructure();
        var currentClaims = claims(level, pos);
        if (!host.formed()
                || level.getBlockEntity(owner.controller) != host
                || !host.identity().equals(owner.identity)
                || host.structure() == null
                || !host.structure().members().contains(pos)
                || !level.getBlockState(pos).is((Block) LaserContent.FRAME.get())
                || host.structureTemplate()
                .get(pos.subtract(host.getBlockPos()))
                != LaserStructureGeometry.Part.FRAME
                || currentClaims == null
                || currentClaims.size() != 1
                || !currentClaims.contains(owner)) return null;
        return host;
    }

    /**
     * Prunes owners whose controller chunk is loaded but holds no matching, unremoved laser with a
     * structure; owners in unloaded chunks are kept because they cannot be checked. An emptied
     * position entry is removed, so callers get null rather than an empty set.
     */
    private static @Nullable Set<Owner> claims(Level level, BlockPos pos) {
        var byPos = OWNERS.get(level);
        var claims = byPos == null ? null : byPos.get(pos);
        if (claims == null) return null;
        claims.removeIf(owner -> {
            if (!level.hasChunkAt(owner.controller)) return false;
            var blockEntity = level.getBlockEntity(owner.controller);
            return !(blockEntity instanceof LaserMachineBlockEntity host)
                    || host.isRemoved()
                    || host.getLevel() != level
                    || !host.identity().equals(owner.identity)
                    || host.structure() == null;
        });
        if (claims.isEmpty()) {
            byPos.remove(pos);
            return null;
        }
        return claims;
    }

    /**
     * Releasing first is what unclaims positions the new structure no longer contains. The
     * position is made immutable because it is kept inside map keys.
     */
    public static void bind(LaserMachineBlockEntity host, LaserStructure structure) {
        release(host);
        var byPos = OWNERS.computeIfAbsent(host.getLevel(), ignored -> new HashMap<>());
        var owner = new Owner(host.getBlockPos().immutable(), host.identity());
        for (BlockPos pos : structure.members()) {
            byPos.computeIfAbsent(pos, ignored -> new HashSet<>()).add(owner);
        }
        MEMBERS.computeIfAbsent(host.getLevel(), ignored -> new HashMap<>())
                .put(owner, structure.members());
    }

    /**
     * Removes every claim recorded by the host's last bind; a host with nothing recorded returns
     * early, and each emptied position entry is removed so it reads as free.
     */
    public static void release(LaserMachineBlockEntity host) {
        var byPos = OWNERS.get(host.getLevel());
        var byOwner = MEMBERS.get(host.getLevel());
        if (byPos == null || byOwner == null) return;
        var owner = new Owner(host.getBlockPos(), host.identity());
        var members = byOwner.remove(owner);
        if (members == null) return;
        for (BlockPos pos : members) {
            var claims = byPos.get(pos);
            if (claims == null) continue;
            claims.remove(owner);
            if (claims.isEmpty()) byPos.remove(pos);
        }
    }

    /**
     * True when a face neighbour of pos is claimed by another controller that is not a CORE. CORE
     * hosts never report touching. An owner whose controller chunk is not loaded cannot be checked
     * for CORE, so it counts.
     */
    public static boolean touching(
            Level level,
            BlockPos pos,
            LaserMachineBlockEntity host) {
        if (host.kind() == LaserKind.CORE) return false;
        var byPos = OWNERS.get(level);
        if (byPos == null) return false;
        for (Direction direction : Direction.values()) {
            var claims = claims(level, pos.relative(direction));
            if (claims == null) continue;
            for (var owner : claims) {
                if (owner.controller.equals(host.getBlockPos())
                        && owner.identity.equals(host.identity())) continue;
                if (level.hasChunkAt(owner.controller)
                        && level.getBlockEntity(owner.controller) instanceof LaserMachineBlockEntity laser
                        && laser.kind() == LaserKind.CORE) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Re-registering the same instance is a no-op, so the optical revision is not bumped again for
     * it.
     */
    public static void register(LaserMachineBlockEntity host) {
        if (!(host.getLevel() instanceof ServerLevel level)) return;
        var controllers = CONTROLLERS.computeIfAbsent(level, ignored -> new HashMap<>());
        var previous = controllers.get(host.getBlockPos());
        if (previous != null && previous.get() == host) return;
        controllers.put(host.getBlockPos().immutable(), new WeakReference<>(host));
        OpticalChanges.invalidate(level);
    }

    /**
     * Releases claims on any level, then on the server invalidates optical caches and removes the
     * entry only if it still points at this host, so a stale entity cannot drop a newer one at the
     * same position.
     */
    public static void unregister(LaserMachineBlockEntity host) {
        release(host);
        if (!(host.getLevel() instanceof ServerLevel level)) return;
        OpticalChanges.invalidate(level);
        var controllers = CONTROLLERS.get(level);
        if (controllers == null) return;
        var reference = controllers.get(host.getBlockPos());
        if (reference != null && reference.get() == host) {
            controllers.remove(host.getBlockPos());
        }
    }

    /**
     * Returns a snapshot of controllers that are loaded and still the block entity at their
     * position. Dead or removed entries are pruned; unloaded live ones stay for later calls.
     */
    public static List<LaserMachineBlockEntity> controllers(ServerLevel level) {
        var controllers = CONTROLLERS.get(level);
        if (controllers == null) return List.of();
        var result = new ArrayList<LaserMachineBlockEntity>();
        controllers.entrySet().removeIf(entry -> {
            var host = entry.getValue().get();
            if (host == null || host.isRemoved()) return true;
            if (level.hasChunkAt(entry.getKey())
                    && level.getBlockEntity(entry.getKey()) == host) result.add(host);
            return false;
        });
        return List.copyOf(result);
    }

    /**
     * Notifies each live controller claiming pos: memberRemoved when removed is true, otherwise
     * markStructureDirty. Client-side levels are ignored.
     */
    public static void changed(LevelAccessor accessor, BlockPos pos, boolean removed) {
        if (!(accessor instanceof Level level) || level.isClientSide) return;
        var byPos = OWNERS.get(level);
        var claims = byPos == null ? null : byPos.get(pos);
        if (claims == null) return;
        // Iterate over a copy because the callbacks may rebind or release hosts, which changes
        // this set.
        for (var owner : List.copyOf(claims)) {
            if (!level.hasChunkAt(owner.controller)
                    || !(level.getBlockEntity(owner.controller)
                    instanceof LaserMachineBlockEntity host)
                    || host.isRemoved()
                    || !host.identity().equals(owner.identity)) continue;
            if (removed) {
                host.memberRemoved();
            } else {
                host.markStructureDirty();
            }
        }
    }

    /**
     * Break and place both mark claiming structures dirty, chunk load and unload reset that
     * level's optical caches, and server stop drops all optical state.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(
                (BlockEvent.BreakEvent event) -> changed(event.getLevel(), event.getPos(), false));
        NeoForge.EVENT_BUS.addListener(
                (BlockEvent.EntityPlaceEvent event) ->
                        changed(event.getLevel(), event.getPos(), false));
        NeoForge.EVENT_BUS.addListener(
                (ChunkEvent.Load event) -> {
                    var level = event.getLevel();
                    if (level instanceof Level) OpticalChanges.chunksChanged((Level) level);
                });
        NeoForge.EVENT_BUS.addListener(
                (ChunkEvent.Unload event) -> {
                    var level = event.getLevel();
                    if (level instanceof Level) OpticalChanges.chunksChanged((Level) level);
                });
        NeoForge.EVENT_BUS.addListener(
                (ServerStoppedEvent event) ->
                        OpticalChanges.clearAll());
    }
}

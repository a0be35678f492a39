/*
 * Keeps per-server-level caches for optical path tracing: a revision counter, the block state and
 * collision emptiness of looked-up positions, and remembered validity of LaserNetwork paths. Block
 * changes evict nearby cells, mark nearby controllers dirty and clear paths that fail
 * revalidation, while chunk loads and unloads drop all cells. Each invalidation bumps the
 * revision, empties path results and tells DeflectorBatchRouter.
 */
package dev.miveza.laser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Per-level revisions and cached block lookups for optical paths. */
public final class OpticalChanges {
    /**
     * clear is true when the block has an empty collision shape at that position.
     */
    private record Cell(BlockState state, boolean clear) {}

    private static final class State {
        /**
         * Only ever increases, by one per invalidate call.
         */
        long revision;
        final Map<BlockPos, Cell> cells = new HashMap<>();
        final Map<LaserNetwork.Path, Boolean> valid = new HashMap<>();
    }

    private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();

    private OpticalChanges() {}

    private static State state(ServerLevel level) {
        return STATES.computeIfAbsent(level, ignored -> new State());
    }

    static long revision(ServerLevel level) {
        return state(level).revision;
    }

    static BlockState block(ServerLevel level, BlockPos pos) {
        return cell(level, pos).state();
    }

    static boolean clear(ServerLevel level, BlockPos pos) {
        return cell(level, pos).clear();
    }

    /**
     * Once 65,536 cells are cached the whole cache is emptied and the revision bumped, bounding
     * memory. The key is made immutable because a mutable position could change after insertion.
     */
    private static Cell cell(ServerLevel level, BlockPos pos) {
        var cache = state(level);
        if (cache.cells.size() >= 65_536) {
            cache.cells.clear();
            invalidate(level);
        }
        return cache.cells.computeIfAbsent(pos.immutable(), position -> {
            var block = level.getBlockState(position);
            return new Cell(block, block.getCollisionShape(level, position).isEmpty());
        });
    }

    static Boolean valid(ServerLevel level, LaserNetwork.Path path) {
        return state(level).valid.get(path);
    }

    /**
     * Reaching 4,096 remembered paths clears them all rather than evicting one.
     */
    static void remember(ServerLevel level, LaserNetwork.Path path, boolean valid) {
        var cache = state(level);
        if (cache.valid.size() >= 4_096) cache.valid.clear();
        cache.valid.put(path, valid);
    }

    /**
     * Empties path results but keeps cached cells.
     */
    public static void invalidate(Level level) {
        if (!(level instanceof ServerLevel server)) return;
        var cache = state(server);
        ++cache.revision;
        cache.valid.clear();
        DeflectorBatchRouter.invalidate(server);
    }

    /**
     * Identical states, or beam air on both sides, return early. The change is relevant if pos or
     * a face neighbour was cached, or a controller lies within 12 blocks on every axis; a
     * controller at (10, 64, 10) and a change at (22, 64, 0) give delta (-12, 0, 10), which
     * counts, while x = 23 would not.
     */
    public static void changed(
            Level level,
            BlockPos pos,
            BlockState before,
            BlockState after) {
        if (!(level instanceof ServerLevel server) || before == after) return;
        if (LaserLightManager.isBeamAir(before)
                && LaserLightManager.isBeamAir(after)) return;
        var cache = state(server);
        boolean relevant = cache.cells.remove(pos) != null;
        for (Direction direction : Direction.values())
            relevant |= cache.cells.remove(pos.relative(direction)) != null;
        for (var host : LaserStructureIndex.controllers(server)) {
            var delta = host.getBlockPos().subtract(pos);
            if (Math.abs(delta.getX()) <= 12
                    && Math.abs(delta.getY()) <= 12
                    && Math.abs(delta.getZ()) <= 12) {
                host.markStructureDirty();
                relevant = true;
            }
        }
        if (!relevant) return;
        invalidate(server);
        // Clear every path in this level that no longer validates.
        for (var root : List.copyOf(LaserNetwork.PATHS.keySet())) {
            var path = LaserNetwork.PATHS.get(root);
            if (root.getLevel() == server
                    && path != null
                    && !LaserNetwork.valid(server, path))
                LaserNetwork.clear(root, true);
        }
    }

    /**
     * Every cached cell may now be stale, so all are dropped and every registered controller
     * rechecks its structure.
     */
    public static void chunksChanged(Level level) {
        if (!(level instanceof ServerLevel server)) return;
        var cache = state(server);
        cache.cells.clear();
        invalidate(server);
        for (var host : LaserStructureIndex.controllers(server)) host.markStructureDirty();
    }

    /**
     * Drops state for every level, including all revisions and caches.
     */
    public static void clearAll() {
        STATES.clear();
        DeflectorBatchRouter.clearTopology();
    }
}

/*
 * Tracks, for each client level, which frame, glass and port cells of formed workstations should
 * be hidden from rendering, and asks the client to redraw cells whose hidden status changes. A
 * controller block entity calls publish to register its cells under a token and remove to drop
 * them, while hidden answers render-time queries by position. A chunk unload drops that chunk's
 * entries at once. A chunk load only sets a pending flag, which refreshPending later consumes by
 * republishing every live controller of that level. Controller entries and the pending flag are
 * guarded by synchronizing on the per-level World object.
 */
package dev.miveza.workstation;

import dev.miveza.compat.BlockRenderViewLevel;
import dev.miveza.core.ReceiverShellRegistry;
import dev.miveza.laser.LaserContent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client registry of formed workstation shell cells that are hidden from rendering.
 */
public final class WorkstationShellVisuals {
    /**
     * Weak keys let a discarded client level be collected together with its registry. Iterating
     * this synchronized wrapper needs an explicit lock on the map, which refreshPending takes.
     */
    private static final Map<Level, World> WORLDS = Collections.synchronizedMap(new WeakHashMap<>());

    private WorkstationShellVisuals() {
    }

    /**
     * Registers host under token and recomputes its hidden cells, then redraws every cell that the
     * registry reports as changed.
     */
    public static void publish(HighEnergyWorkstationBlockEntity host, Object token) {
        Level level = host.getLevel();
        if (level == null || !level.isClientSide) {
            return;
        }
        BlockPos controller = host.getBlockPos();
        // A host that is removed, sits in an unloaded chunk, or is no longer the block entity at
        // its own position counts as gone, so its cells are released instead.
        if (host.isRemoved() || !chunkLoaded(level, controller) || level.getBlockEntity(controller) != host) {
            remove(host, token);
            return;
        }
        World world = world(level);
        synchronized (world) {
            // Recording the controller lets refreshPending republish it after chunk loads, and the
            // weak reference does not keep a removed block entity alive.
            world.controllers.put(controller, new Controller(new WeakReference<>(host), token));
        }
        Set<ReceiverShellRegistry.Point> hidden = new HashSet<>();
        Map<BlockPos, BlockState> template = host.template();
        // Cells are hidden only while the structure is formed and every chunk it spans is loaded;
        // otherwise the empty set is passed to replace as it is.
        if (host.formed() && shellChunksLoaded(level, template.keySet())) {
            for (Map.Entry<BlockPos, BlockState> expected : template.entrySet()) {
                BlockState desired = expected.getValue();
                BlockPos position = expected.getKey();
                // Only frame, glass and port cells are added, and only where the world actually
                // holds the expected block, so air cells and the controller are never hidden.
                if ((desired.is(LaserContent.FRAME.get()) || desired.is(LaserContent.GLASS.get()) || desired.is(LaserContent.PORT.get()))
                    && level.getBlockState(position).is(desired.getBlock())) {
                    hidden.add(new ReceiverShellRegistry.Point(position.getX(), position.getY(), position.getZ()));
                }
            }
        }
        refresh(level, world.registry.replace(token, controller.getX(), controller.getY(), controller.getZ(), hidden));
    }

    public static void remove(HighEnergyWorkstationBlockEntity host, Object token) {
        Level level = host.getLevel();
        if (level == null || !level.isClientSide) {
            return;
        }
        World world = WORLDS.get(level);
        if (world == null) {
            return;
        }
        BlockPos controller = host.getBlockPos();
        synchronized (world) {
            Controller previous = world.controllers.get(controller);
            // Drops the entry only if it still points at this host, so a newer block entity at the
            // same position keeps its entry.
            if (previous != null && previous.host().get() == host) {
                world.controllers.remove(controller);
            }
        }
        refresh(level, world.registry.remove(token, controller.getX(), controller.getY(), controller.getZ()));
    }

    /**
     * True only when this exact host is the recorded controller at its position and the registry
     * confirms that its token owns that controller position.
     */
    public static boolean visible(HighEnergyWorkstationBlockEntity host) {
        Level level = host.getLevel();
        if (level == null || !level.isClientSide || host.isRemoved() || !host.formed()) {
            return false;
        }
        World world = WORLDS.get(level);
        if (world == null) {
            return false;
        }
        BlockPos controller = host.getBlockPos();
        synchronized (world) {
            Controller active = world.controllers.get(controller);
            return active != null && active.host().get() == host
                && world.registry.owns(active.token(), controller.getX(), controller.getY(), controller.getZ());
        }
    }

    /**
     * Maps the render region back to its level; positions in a level with no registry are never
     * hidden.
     */
    public static boolean hidden(BlockAndTintGetter region, BlockPos position) {
        Level level = BlockRenderViewLevel.level(region);
        World world = level == null ? null : WORLDS.get(level);
        return world != null && world.registry.hidden(position.getX(), position.getY(), position.getZ());
    }

    /**
     * Drops the registry entries in the unloaded chunk at once and redraws the cells affected.
     */
    public static void unloadChunk(Level level, int chunkX, int chunkZ) {
        World world = WORLDS.get(level);
        if (world != null) {
            refresh(level, world.registry.unloadChunk(chunkX, chunkZ));
        }
    }

    /**
     * Only marks the level as pending; the republish itself is deferred to refreshPending.
     */
    public static void loadedChunk(Level level) {
        World world = WORLDS.get(level);
        if (world != null) {
            synchronized (world) {
                world.pending = true;
            }
        }
    }

    public static void refreshPending() {
        List<World> worlds;
        // The level list is copied under the map lock, and the work then runs on the copy, so
        // publish can take World locks without holding WORLDS.
        synchronized (WORLDS) {
            worlds = new ArrayList<>(WORLDS.values());
        }
        for (World world : worlds) {
            Level level = world.level.get();
            if (level == null) {
                continue;
            }
            // Entries in chunks that are no longer present are pruned on every pass, including
            // levels that are not pending.
            refresh(level, world.registry.pruneUnavailable((x, z) -> level.getChunkSource().hasChunk(x, z)));
            List<Controller> controllers = new ArrayList<>();
            synchronized (world) {
                // Clearing pending and snapshotting the controllers happen in one locked step, so
                // a chunk load that arrives afterwards sets the flag again for the next pass.
                if (!world.pending) {
                    continue;
                }
                world.pending = false;
                // Drops controllers whose block entity has already been garbage collected.
                world.controllers.values().removeIf(controller -> controller.host().get() == null);
                controllers.addAll(world.controllers.values());
            }
            // publish runs after the World lock is released, because it takes that lock itself.
            for (Controller controller : controllers) {
                HighEnergyWorkstationBlockEntity host = controller.host().get();
                if (host != null) {
                    publish(host, controller.token());
                }
            }
        }
    }

    /**
     * Creates a level's World on first use; holding the WORLDS lock makes the check and the insert
     * a single step.
     */
    private static World world(Level level) {
        synchronized (WORLDS) {
            return WORLDS.computeIfAbsent(level, ignored -> new World(level));
        }
    }

    private static boolean chunkLoaded(Level level, BlockPos position) {
        return level.getChunkSource().hasChunk(position.getX() >> 4, position.getZ() >> 4);
    }

    private static boolean shellChunksLoaded(Level level, Set<BlockPos> positions) {
        Set<Long> chunks = new HashSet<>();
        for (BlockPos position : positions) {
            // Packs chunk X into the high 32 bits and chunk Z into the low 32 bits, so each chunk
            // is tested only once. For example, block (-1, 0, 17) is in chunk (-1, 1), which gives
            // the key 0xFFFFFFFF00000001.
            long chunk = ((long) (position.getX() >> 4)) << 32 | ((long) (position.getZ() >> 4) & 0xffff_ffffL);
            if (chunks.add(chunk) && !chunkLoaded(level, position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends a block update for each changed cell, with the old and new state the same, so that the
     * client re-renders that position; cells in unloaded chunks are skipped.
     */
    private static void refresh(Level level, Set<ReceiverShellRegistry.Point> changed) {
        for (ReceiverShellRegistry.Point point : changed) {
            BlockPos position = new BlockPos(point.x(), point.y(), point.z());
            if (!chunkLoaded(level, position)) {
                continue;
            }
            BlockState state = level.getBlockState(position);
            level.sendBlockUpdated(position, state, state, Block.UPDATE_IMMEDIATE);
        }
    }

    private static final class World {
        final WeakReference<Level> level;
        final ReceiverShellRegistry registry = new ReceiverShellRegistry();
        final Map<BlockPos, Controller> controllers = new HashMap<>();
        /**
         * Set by loadedChunk and cleared by refreshPending, both while holding this World's lock.
         */
        boolean pending;

        World(Level level) {
            this.level = new WeakReference<>(level);
        }
    }

    /**
     * Pairs a weakly held block entity with the token it registered under in the registry.
     */
    private record Controller(WeakReference<HighEnergyWorkstationBlockEntity> host, Object token) {
    }
}

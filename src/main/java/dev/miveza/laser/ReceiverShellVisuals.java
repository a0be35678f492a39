/*
 * Keeps, on the client only, a per-level record of block positions claimed by formed laser
 * structures, which hidden reports for a render region. Controllers call publish to claim the
 * cells of their matched shell under a token and remove to drop them. Each registry change returns
 * the affected points, and refresh asks the renderer to redraw them. Chunk loads only mark a level
 * pending; refreshPending later prunes claims in vanished chunks and republishes every remembered
 * controller of a pending level.
 */
package dev.miveza.laser;

import dev.miveza.compat.BlockRenderViewLevel;
import dev.miveza.core.ReceiverShellRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class ReceiverShellVisuals {
    /**
     * Per-level state; the level is held weakly so this value does not keep its own WeakHashMap
     * key reachable, which would stop the entry from ever being cleared.
     */
    private static final class World {
        final WeakReference<Level> level;
        final ReceiverShellRegistry registry = new ReceiverShellRegistry();
        /**
         * Remembers controllers by position so refreshPending can republish them; entries are weak
         * so removed block entities can be collected.
         */
        final Map<BlockPos, WeakReference<LaserMachineBlockEntity>> controllers = new HashMap<>();
        /**
         * Set by loadedChunk and cleared by refreshPending; guarded by the World's own lock.
         */
        boolean pending;

        World(Level level) {
            this.level = new WeakReference<>(level);
        }
    }

    /**
     * Weak keys let unloaded levels drop out; the synchronized map locks on itself, which is why
     * iteration and computeIfAbsent synchronize on WORLDS.
     */
    private static final Map<Level, World> WORLDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ReceiverShellVisuals() {
    }

    public static void publish(LaserMachineBlockEntity controller, Object token) {
        Level level = controller.getLevel();
        // Server levels and core controllers publish nothing.
        if (level == null || !level.isClientSide || controller.kind() == LaserKind.CORE) {
            return;
        }
        BlockPos owner = controller.getBlockPos();
        // A controller that is removed, sits in an unloaded chunk, or is no longer the block
        // entity at its position withdraws its claims instead.
        if (controller.isRemoved() || !chunkLoaded(level, owner)
                || level.getBlockEntity(owner) != controller) {
            remove(controller, token);
            return;
        }
        World world = world(level);
        synchronized (world) {
            world.controllers.put(owner, new WeakReference<>(controller));
        }
        HashSet<ReceiverShellRegistry.Point> cells = new HashSet<>();
        Map<BlockPos, LaserStructureGeometry.Part> template =
                controller.structureTemplate();
        // If the structure is unformed or any shell chunk is missing, cells stays empty and that
        // empty set is what replace receives.
        if (controller.formed() && shellChunksLoaded(level, owner, template)) {
            // With the pedestal layout the receiver claims its own controller block as well.
            if (controller.kind() == LaserKind.RECEIVER
                    && controller.receiverPedestalLayout()) {
                cells.add(new ReceiverShellRegistry.Point(
                        owner.getX(), owner.getY(), owner.getZ()));
            }
            for (var entry : template.entrySet()) {
                BlockPos pos = owner.offset(entry.getKey());
                Block block = level.getBlockState(pos).getBlock();
                // A cell is claimed only when the placed block matches the template part there;
                // ports are claimed only for deflectors and receivers.
                if ((entry.getValue() == LaserStructureGeometry.Part.FRAME
                        && block == LaserContent.FRAME.get())
                        || (entry.getValue() == LaserStructureGeometry.Part.GLASS
                                && block == LaserContent.GLASS.get())
                        || ((controller.kind() == LaserKind.DEFLECTOR
                                || controller.kind() == LaserKind.RECEIVER)
                                && entry.getValue() == LaserStructureGeometry.Part.PORT
                                && block == LaserContent.PORT.get())) {
                    cells.add(new ReceiverShellRegistry.Point(
                            pos.getX(), pos.getY(), pos.getZ()));
                }
            }
        }
        // The points returned by replace are passed to refresh for redrawing.
        refresh(level, world.registry.replace(token, owner.getX(), owner.getY(),
                owner.getZ(), cells));
    }

    public static void remove(LaserMachineBlockEntity controller, Object token) {
        Level level = controller.getLevel();
        if (level == null || !level.isClientSide) {
            return;
        }
        World world = WORLDS.get(level);
        if (world == null) {
            return;
        }
        BlockPos owner = controller.getBlockPos();
        synchronized (world) {
            WeakReference<LaserMachineBlockEntity> previous =
                    world.controllers.get(owner);
            // Only drop the entry while it still points at this controller, so removing a stale
            // entity does not forget a newer one now at the same position.
            if (previous != null && previous.get() == controller) {
                world.controllers.remove(owner);
            }
        }
        refresh(level, world.registry.remove(token, owner.getX(), owner.getY(),
                owner.getZ()));
    }

    /**
     * Answers false when the region maps to no level or that level has no record.
     */
    public static boolean hidden(BlockAndTintGetter region, BlockPos pos) {
        Level level = BlockRenderViewLevel.level(region);
        World world = level == null ? null : WORLDS.get(level);
        return world != null && world.registry.hidden(
                pos.getX(), pos.getY(), pos.getZ());
    }

    public static boolean visible(LaserMachineBlockEntity controller,
            Object token) {
        Level level = controller.getLevel();
        if (level == null || !level.isClientSide) {
            return false;
        }
        World world = WORLDS.get(level);
        BlockPos owner = controller.getBlockPos();
        return world != null && world.registry.owns(
                token, owner.getX(), owner.getY(), owner.getZ());
    }

    public static void unloadChunk(Level level, int x, int z) {
        World world = WORLDS.get(level);
        if (world != null) {
            refresh(level, world.registry.unloadChunk(x, z));
        }
    }

    /**
     * Republishing is deferred to refreshPending; this only flags the level.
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
        ArrayList<World> worlds;
        // Iterating a synchronized map's view needs its lock, so the values are copied under it
        // and processed outside.
        synchronized (WORLDS) {
            worlds = new ArrayList<>(WORLDS.values());
        }
        for (World world : worlds) {
            Level level = world.level.get();
            if (level == null) {
                continue;
            }
            // Pruning runs on every call for each live level, pending or not.
            refresh(level, world.registry.pruneUnavailable(
                    (x, z) -> level.getChunkSource().hasChunk(x, z)));
            ArrayList<LaserMachineBlockEntity> controllers = new ArrayList<>();
            synchronized (world) {
                if (!world.pending) {
                    continue;
                }
                world.pending = false;
                // Cleared references are dropped so the map does not keep entries for collected
                // entities.
                world.controllers.values().removeIf(reference -> reference.get() == null);
                for (WeakReference<LaserMachineBlockEntity> reference
                        : world.controllers.values()) {
                    LaserMachineBlockEntity controller = reference.get();
                    if (controller != null) {
                        controllers.add(controller);
                    }
                }
            }
            // Controllers are republished from a copied list after leaving the lock, because
            // publish and remove write to the same controllers map and would break iteration over
            // it.
            for (LaserMachineBlockEntity controller : controllers) {
                controller.publishReceiverVisuals();
            }
        }
    }

    private static World world(Level level) {
        World world;
        synchronized (WORLDS) {
            world = WORLDS.computeIfAbsent(level, key -> new World(level));
        }
        return world;
    }

    private static boolean chunkLoaded(Level level, BlockPos pos) {
        return level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static boolean shellChunksLoaded(Level level, BlockPos owner,
            Map<BlockPos, LaserStructureGeometry.Part> template) {
        // Each chunk is checked once; chunks.add returns false for a chunk already seen.
        HashSet<Long> chunks = new HashSet<>();
        for (var entry : template.entrySet()) {
            // AIR parts need no block, so their chunks do not have to be loaded.
            if (entry.getValue() == LaserStructureGeometry.Part.AIR) {
                continue;
            }
            BlockPos pos = owner.offset(entry.getKey());
            // Packs chunk x into the high and chunk z into the low 32 bits.
            long chunk = ((long) (pos.getX() >> 4) << 32)
                    ^ ((long) pos.getZ() >> 4 & 0xffffffffL);
            if (chunks.add(chunk) && !chunkLoaded(level, pos)) {
                return false;
            }
        }
        return true;
    }

    private static void refresh(Level level,
            Set<ReceiverShellRegistry.Point> changed) {
        // Points in unloaded chunks are skipped.
        for (ReceiverShellRegistry.Point point : changed) {
            BlockPos pos = new BlockPos(point.x(), point.y(), point.z());
            if (!chunkLoaded(level, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Old and new state are the same because only visibility changed; the call makes the
            // client re-render the block so hidden is asked again.
            level.sendBlockUpdated(pos, state, state, 8);
        }
    }
}

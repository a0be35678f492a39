/*
 * Indexes every frame and port block of each formed workstation by level and position, so a click
 * or laser at one of those blocks can find its controller. publish rebuilds a host's entries from
 * its template, remove drops them, and owner revalidates on every lookup. Each lookup checks that
 * the host still lives, keeps the same identity and facing, has all structure chunks loaded, and
 * that the block is still a frame or port. All access is synchronized on the level map.
 */
package dev.miveza.workstation;

import dev.miveza.laser.LaserContent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Maps frame and port positions to their workstation; entries are rechecked against the live host on lookup. */
public final class WorkstationMenuAnchors {
    /**
     * Levels are weak keys, so an unloaded level's index can be collected, and the inner maps are
     * guarded by synchronizing on this map.
     */
    private static final Map<Level, Map<BlockPos, Anchor>> WORLDS = new WeakHashMap<>();

    private WorkstationMenuAnchors() {
    }

    public static void publish(HighEnergyWorkstationBlockEntity host) {
        Level level = host.getLevel();
        if (level == null) {
            return;
        }
        // The removal and the validity check run under the same lock, so a host that fails
        // validation ends up with no entries at all.
        synchronized (WORLDS) {
            // Drop this host's old entries before publishing the current structure.
            remove(level, host);
            if (!validHost(level, host, host.identity())) {
                return;
            }
            Map<BlockPos, BlockState> template = host.template();
            // These are the packed chunk keys of every template block, not only frames and ports,
            // so owner can require the whole structure to be loaded.
            Set<Long> chunks = new HashSet<>();
            for (BlockPos position : template.keySet()) {
                chunks.add(chunk(position));
            }
            // One Anchor instance is shared by all of the host's positions, which lets owner and
            // remove drop them together by identity comparison.
            Anchor anchor = new Anchor(new WeakReference<>(host), host.identity(), host.facing(),
                    Set.copyOf(chunks));
            Map<BlockPos, Anchor> world = WORLDS.computeIfAbsent(level, ignored -> new HashMap<>());
            for (Map.Entry<BlockPos, BlockState> entry : template.entrySet()) {
                if (entry.getValue().is(LaserContent.FRAME.get())
                        || entry.getValue().is(LaserContent.PORT.get())) {
                    world.put(entry.getKey().immutable(), anchor);
                }
            }
        }
    }

    public static HighEnergyWorkstationBlockEntity owner(Level level, BlockPos position) {
        if (level == null || position == null) {
            return null;
        }
        synchronized (WORLDS) {
            Map<BlockPos, Anchor> world = WORLDS.get(level);
            if (world == null) {
                return null;
            }
            Anchor anchor = world.get(position);
            if (anchor == null) {
                return null;
            }
            HighEnergyWorkstationBlockEntity host = anchor.host().get();
            if (host == null || !validHost(level, host, anchor.identity())
                    || host.facing() != anchor.facing()) {
                // A collected, replaced, unformed or rotated host invalidates every position that
                // shares this anchor, not just the queried one.
                world.values().removeIf(value -> value == anchor);
                return null;
            }
            // An unloaded structure chunk only hides the owner for now; the entries stay, so the
            // owner reappears once the chunk loads.
            for (long chunk : anchor.chunks()) {
                if (!level.getChunkSource().hasChunk((int) (chunk >> 32), (int) chunk)) {
                    return null;
                }
            }
            BlockState current = level.getBlockState(position);
            if (!current.is(LaserContent.FRAME.get()) && !current.is(LaserContent.PORT.get())) {
                // Only this position is dropped when its block is no longer a frame or port, while
                // the rest of the structure stays indexed.
                world.remove(position);
                return null;
            }
            return host;
        }
    }

    public static void remove(HighEnergyWorkstationBlockEntity host) {
        Level level = host.getLevel();
        if (level == null) {
            return;
        }
        synchronized (WORLDS) {
            remove(level, host);
        }
    }

    private static void remove(Level level, HighEnergyWorkstationBlockEntity host) {
        Map<BlockPos, Anchor> world = WORLDS.get(level);
        if (world != null) {
            // This also sweeps out entries whose host has already been garbage collected.
            world.values().removeIf(anchor -> anchor.host().get() == null
                    || anchor.host().get() == host);
        }
    }

    private static boolean validHost(
            Level level, HighEnergyWorkstationBlockEntity host, UUID identity) {
        BlockPos position = host.getBlockPos();
        // Matching the recorded UUID stops a new entity at the same position from inheriting an
        // index built for an earlier one.
        return host.getLevel() == level && !host.isRemoved()
                && host.identity().equals(identity)
                && level.getChunkSource().hasChunk(position.getX() >> 4, position.getZ() >> 4)
                && level.getBlockEntity(position) == host && host.formed();
    }

    /** Packs the chunk x into the high and the chunk z into the low 32 bits. */
    private static long chunk(BlockPos position) {
        // Masking z keeps a negative chunk z from filling the high half with sign bits. For
        // example, block x 40 and z -20 give chunk 2 and -1, packed as 0x00000002_ffffffff.
        return ((long) (position.getX() >> 4) << 32)
                | ((long) (position.getZ() >> 4) & 0xffff_ffffL);
    }

    private record Anchor(
            WeakReference<HighEnergyWorkstationBlockEntity> host,
            UUID identity,
            Direction facing,
            Set<Long> chunks) {
    }
}

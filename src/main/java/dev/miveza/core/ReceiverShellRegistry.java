/*
 * Records, for each owner position, the cells that owner hides, and publishes the union of all of
 * them for reads that take no lock. The mutating methods are synchronized, and when something
 * changed each ends by building a new immutable snapshot that the volatile field swaps in whole,
 * so hidden and owns never see a half-made update. Each mutation returns the cells whose hidden
 * state flipped.
 */
package dev.miveza.core;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/** Tracks the cells hidden by each owner; reads go through an immutable snapshot. */
public final class ReceiverShellRegistry {
    public record Point(int x, int y, int z) {}
    private record Chunk(int x, int z) {}
    /**
     * chunks holds every 16×16 chunk that the owner or any of its cells touches, so unloading any
     * one of them drops the whole entry.
     */
    private record Entry(Object token, Set<Point> cells, Set<Chunk> chunks) {}
    private record Snapshot(Set<Point> cells, Map<Point, Entry> owners) {}

    private final Map<Point, Entry> owners = new LinkedHashMap<>();
    private volatile Snapshot snapshot = new Snapshot(Set.of(), Map.of());

    public boolean hidden(int x, int y, int z) {
        return snapshot.cells.contains(new Point(x, y, z));
    }

    public boolean owns(Object token, int x, int y, int z) {
        var entry = snapshot.owners.get(new Point(x, y, z));
        // Tokens are compared by identity, and an owner with an empty cell set is not reported as
        // owning.
        return entry != null && entry.token == token && !entry.cells.isEmpty();
    }

    public synchronized Set<Point> replace(Object token, int x, int y, int z, Set<Point> cells) {
        var owner = new Point(x, y, z);
        var chunks = new HashSet<Chunk>();
        // Shifting by 4 rounds toward negative infinity, so x = -1 falls in chunk -1, not 0.
        chunks.add(new Chunk(x >> 4, z >> 4));
        for (Point cell : cells) {
            chunks.add(new Chunk(cell.x >> 4, cell.z >> 4));
        }
        var next = new Entry(token, Set.copyOf(cells), Set.copyOf(chunks));
        Entry previous = owners.get(owner);
        // The same token with the same cells leaves nothing to rebuild, so the empty set is
        // returned and the snapshot is left alone.
        if (previous != null && previous.token == token && previous.cells.equals(next.cells)) {
            return Set.of();
        }
        owners.put(owner, next);
        return rebuild();
    }

    public synchronized Set<Point> remove(Object token, int x, int y, int z) {
        var owner = new Point(x, y, z);
        var previous = owners.get(owner);
        // A different token at this position leaves the existing entry in place.
        if (previous == null || previous.token != token) {
            return Set.of();
        }
        owners.remove(owner);
        return rebuild();
    }

    public synchronized Set<Point> unloadChunk(int chunkX, int chunkZ) {
        var chunk = new Chunk(chunkX, chunkZ);
        boolean removed = owners.values().removeIf(entry -> entry.chunks.contains(chunk));
        return removed ? rebuild() : Set.of();
    }

    public synchronized Set<Point> pruneUnavailable(BiPredicate<Integer, Integer> loaded) {
        boolean removed = owners.values().removeIf(entry -> entry.chunks.stream()
                .anyMatch(chunk -> !loaded.test(chunk.x, chunk.z)));
        return removed ? rebuild() : Set.of();
    }

    private Set<Point> rebuild() {
        var cells = new HashSet<Point>();
        for (Entry owner : owners.values()) {
            cells.addAll(owner.cells);
        }
        // Starting from the old cells and toggling each new one yields the symmetric difference:
        // old {A, B} and new {B, C} give {A, C}. A cell hidden by two owners does not appear when
        // only one of them lets it go.
        var changed = new HashSet<Point>(snapshot.cells);
        for (Point point : cells) {
            if (!changed.add(point)) {
                changed.remove(point);
            }
        }
        snapshot = new Snapshot(Set.copyOf(cells), Map.copyOf(owners));
        return Set.copyOf(changed);
    }
}

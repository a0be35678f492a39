/*
 * Computes one packed light value per shell-mesh quad by probing block cells just outside each
 * corner and the centroid along the vertex normal, after mapping each probe point through the
 * world function. A long-lived instance caches cells by block position and faces by quad identity.
 * beginFrame must run first each frame: it drops every cache when the level object changes,
 * refreshes every cached cell, and bumps a revision counter if any cell's light or opacity
 * changed. The returned Frame is then applied to quads, and a face recomputes its light only when
 * its stored revision differs from the current one.
 */
package dev.miveza.client;

import dev.miveza.core.ReceiverShellMesh;
import dev.miveza.core.WorkstationRenderLighting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Per-quad lighting for transformed shell meshes. Each probe steps along the
 * vertex normal and uses the first cell that is not opaque.
 */
final class PreparedSurfaceLighting {
    private final Function<WorkstationRenderLighting.Point,
            WorkstationRenderLighting.Point> world;
    /**
     * When true, each probe holds five cells and cells record opacity so a probe can skip past
     * opaque cells; when false, each probe is one cell and opacity is never set.
     */
    private final boolean escapeOpaque;
    private final HashMap<BlockPos, Cell> positions = new HashMap<>();
    private final ArrayList<Cell> cells = new ArrayList<>();
    private final IdentityHashMap<ReceiverShellMesh.Quad, Face> faces =
            new IdentityHashMap<>();
    /**
     * Starts out holding null, so the first beginFrame with any level counts as a level change;
     * the weak hold lets an old level be collected while this cache lives on.
     */
    private WeakReference<Level> levelReference = new WeakReference<>(null);
    /**
     * Raised on a level change or when any refreshed cell changed; each face compares its own copy
     * against it to decide whether its cached light is stale.
     */
    private long revision;

    PreparedSurfaceLighting(
            Function<WorkstationRenderLighting.Point,
                    WorkstationRenderLighting.Point> world,
            boolean escapeOpaque) {
        this.world = world;
        this.escapeOpaque = escapeOpaque;
    }

    /** Starts one rendering frame and refreshes the per-block cache. */
    Frame beginFrame(Level level, int fallback) {
        // Identity comparison, so a new level object clears all three caches even if it is the
        // same dimension; a collected level also reads back as null and differs.
        if (levelReference.get() != level) {
            positions.clear();
            cells.clear();
            faces.clear();
            levelReference = new WeakReference<>(level);
            revision++;
        }
        boolean changed = false;
        // Refreshes cells made in earlier frames; cells first made during this frame are refreshed
        // when they are created in Frame.cell.
        for (int i = 0; i < cells.size(); i++) {
            changed |= cells.get(i).refresh(level, fallback, escapeOpaque);
        }
        if (changed) {
            revision++;
        }
        // The frame keeps the level and fallback so the cells it creates can be refreshed against
        // them.
        return new Frame(level, fallback);
    }

    final class Frame implements ToIntFunction<ReceiverShellMesh.Quad> {
        private final Level level;
        private final int fallback;

        Frame(Level level, int fallback) {
            this.level = level;
            this.fallback = fallback;
        }

        @Override
        public int applyAsInt(ReceiverShellMesh.Quad quad) {
            // Keyed by quad instance, so an equal but distinct quad object gets its own face and
            // probes.
            Face face = faces.get(quad);
            if (face == null) {
                face = prepare(quad);
                faces.put(quad, face);
            }
            // A new face carries Long.MIN_VALUE, so it is computed on first use even without a
            // revision bump.
            if (face.revision != revision) {
                int block = 0;
                int sky = 0;
                for (Cell[] probe : face.probes) {
                    int index = 0;
                    // Skips opaque cells but never past the last one, so if every cell is opaque
                    // the last cell's light is used; with single-cell probes the loop never runs.
                    while (index < probe.length - 1 && probe[index].opaque) {
                        index++;
                    }
                    int light = probe[index].light;
                    // Block and sky halves are maximised separately across the five probes: probes
                    // 0x00F000A0 and 0x005000F0 give block 0xF0 and sky 0xF0, so 0x00F000F0.
                    block = Math.max(block, light & 0xFFFF);
                    sky = Math.max(sky, light >>> 16);
                }
                face.light = block | (sky << 16);
                face.revision = revision;
            }
            return face.light;
        }

        /** Looks up the light at a point already given in world coordinates. */
        int lightAt(WorkstationRenderLighting.Point point) {
            // No world transform is applied here, and a position not seen before gets a new cached
            // cell.
            return cell(BlockPos.containing(point.x(), point.y(), point.z()))
                    .light;
        }

        private Cell cell(BlockPos pos) {
            Cell cell = positions.get(pos);
            // A new cell is refreshed right away so it has current light this frame, and goes into
            // both the map for lookup and the list that beginFrame refreshes.
            if (cell == null) {
                cell = new Cell(pos);
                cell.refresh(level, fallback, escapeOpaque);
                positions.put(pos, cell);
                cells.add(cell);
            }
            return cell;
        }

        private Face prepare(ReceiverShellMesh.Quad quad) {
            ReceiverShellMesh.Vertex a = quad.a();
            ReceiverShellMesh.Vertex b = quad.b();
            ReceiverShellMesh.Vertex c = quad.c();
            ReceiverShellMesh.Vertex d = quad.d();
            // Centroid as the average of the four corners; its probe reuses corner a's normal.
            double x = a.x() / 4d + b.x() / 4d + c.x() / 4d + d.x() / 4d;
            double y = a.y() / 4d + b.y() / 4d + c.y() / 4d + d.y() / 4d;
            double z = a.z() / 4d + b.z() / 4d + c.z() / 4d + d.z() / 4d;
            // Five probes in fixed order: the four corners, then the centroid.
            return new Face(new Cell[][] {
                    probe(a.x(), a.y(), a.z(), a),
                    probe(b.x(), b.y(), b.z(), b),
                    probe(c.x(), c.y(), c.z(), c),
                    probe(d.x(), d.y(), d.z(), d),
                    probe(x, y, z, a)
            });
        }

        private Cell[] probe(double x, double y, double z,
                ReceiverShellMesh.Vertex normal) {
            Cell[] result = new Cell[escapeOpaque ? 5 : 1];
            for (int i = 0; i < result.length; i++) {
                // The first cell sits 1/32 block out from the surface; later ones at 0.25, 0.5,
                // 0.75 and 1.0 along the normal, so a probe can climb out of an opaque block.
                double offset = i == 0 ? 1 / 32d : i * 0.25d;
                // The offset is added in mesh coordinates and only then mapped to world
                // coordinates by the world function.
                WorkstationRenderLighting.Point point = world.apply(
                        new WorkstationRenderLighting.Point(
                                x + normal.nx() * offset,
                                y + normal.ny() * offset,
                                z + normal.nz() * offset));
                result[i] = cell(BlockPos.containing(
                        point.x(), point.y(), point.z()));
            }
            return result;
        }
    }

    private static final class Cell {
        final BlockPos pos;
        int light;
        boolean opaque;

        Cell(BlockPos pos) {
            this.pos = pos;
        }

        boolean refresh(Level level, int fallback, boolean escapeOpaque) {
            // Chunk coordinates are block coordinates shifted right by 4; an unloaded chunk yields
            // the fallback light and is never opaque.
            boolean loaded = level.getChunkSource()
                    .hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
            int next = loaded ? LevelRenderer.getLightColor(level, pos) : fallback;
            // A cell counts as opaque only when its block state blocks the full 15 light levels.
            boolean blocked = loaded && escapeOpaque
                    && level.getBlockState(pos).getLightBlock(level, pos) >= 15;
            // Reports a change in either field so beginFrame knows to bump the revision.
            boolean changed = light != next || opaque != blocked;
            light = next;
            opaque = blocked;
            return changed;
        }
    }

    private static final class Face {
        final Cell[][] probes;
        int light;
        /**
         * Sentinel that differs from the starting revision, forcing the first computation.
         */
        long revision = Long.MIN_VALUE;

        Face(Cell[][] probes) {
            this.probes = probes;
        }
    }
}

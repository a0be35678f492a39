/*
 * Maps receiver-shell quads from model space into the world and samples packed light for them.
 * world turns a model point by quarter turns about the y axis around a centre, and sample probes
 * four corners plus the centroid through that mapping.
 */
package dev.miveza.core;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

public final class WorkstationRenderLighting {
    public record Point(double x, double y, double z) {}

    private WorkstationRenderLighting() {}

    public static Point world(double x, double y, double z,
            double cx, double cy, double cz, int quarterTurns) {
        // floorMod keeps negative turns in range, so -1 acts as 3; one turn maps model (1, 0, 0)
        // to (cx, cy, cz + 1).
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 0 -> new Point(cx + x, cy + y, cz + z);
            case 1 -> new Point(cx - z, cy + y, cz + x);
            case 2 -> new Point(cx - x, cy + y, cz - z);
            default -> new Point(cx + z, cy + y, cz - x);
        };
    }

    public static int sample(ReceiverShellMesh.Quad quad,
            double cx, double cy, double cz, int quarterTurns,
            ToIntFunction<Point> lightAt) {
        // This overload uses the quarter-turn rotation and treats no point as opaque, so every
        // probe stays at the 1/32 offset.
        return sample(quad, point -> world(point.x(), point.y(), point.z(),
                cx, cy, cz, quarterTurns), lightAt, point -> false);
    }

    /**
     * Samples packed block/sky light at the quad's corners and centre through
     * the model rotation, stepping out along the normal past opaque points,
     * and returns the maximum of each channel.
     */
    public static int sample(ReceiverShellMesh.Quad quad,
            Function<Point, Point> world, ToIntFunction<Point> lightAt,
            Predicate<Point> opaqueAt) {
        List<ReceiverShellMesh.Vertex> vertices = List.of(
                quad.a(), quad.b(), quad.c(), quad.d());
        double x = 0.0, y = 0.0, z = 0.0;
        int block = 0, sky = 0;
        for (ReceiverShellMesh.Vertex vertex : vertices) {
            // The quarter-weighted sums build the centroid of the corners for the fifth probe.
            x += vertex.x() / 4.0;
            y += vertex.y() / 4.0;
            z += vertex.z() / 4.0;
            int light = visibleLight(vertex.x(), vertex.y(), vertex.z(),
                    vertex.nx(), vertex.ny(), vertex.nz(), world, lightAt,
                    opaqueAt);
            // Block light is the low 16 bits and sky light the high 16; each channel is maximised
            // on its own, so the result can pair one corner's block light with another's sky
            // light.
            block = Math.max(block, light & 0xFFFF);
            sky = Math.max(sky, light >>> 16);
        }
        // The centre probe borrows corner a's normal as the face normal.
        ReceiverShellMesh.Vertex normal = quad.a();
        int centre = visibleLight(x, y, z, normal.nx(), normal.ny(), normal.nz(),
                world, lightAt, opaqueAt);
        return Math.max(block, centre & 0xFFFF)
                | (Math.max(sky, centre >>> 16) << 16);
    }

    private static int visibleLight(double x, double y, double z,
            double nx, double ny, double nz, Function<Point, Point> world,
            ToIntFunction<Point> lightAt, Predicate<Point> opaqueAt) {
        // The first probe sits 1/32 along the normal; while it is opaque it moves to 0.25, 0.5,
        // 0.75 and 1.0 along it, and light is read at the last point tried even if that is opaque
        // too.
        Point sample = world.apply(new Point(
                x + nx / 32.0, y + ny / 32.0, z + nz / 32.0));
        for (double offset = .25; offset <= 1.0 && opaqueAt.test(sample);
                offset += .25) {
            sample = world.apply(new Point(
                    x + nx * offset, y + ny * offset, z + nz * offset));
        }
        return lightAt.applyAsInt(sample);
    }
}

/*
 * Precomputes, once, the quads of a glass sphere of radius 3.3 and, for each axis 0 to 2, a
 * ring-shaped rib around that sphere plus a narrower channel strip along the rib's outer ridge.
 * The glass uses one averaged normal per quad, while rib and channel keep the per-vertex tube
 * normals from torus. All lists are immutable and returned shared, and rib and channel index by
 * axis through List.get, so only 0, 1 and 2 are valid.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

/** Static spherical glass shell and one rib ring around each cardinal axis. */
public final class ReceiverShellMesh {
    public record Vertex(double x, double y, double z, double nx, double ny, double nz, double u, double v) {}
    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d) {}

    public static final double RADIUS = 3.3;
    public static final double RIB_RADIUS = 0.12;
    private static final int LATITUDES = 12;
    private static final int LONGITUDES = 24;
    private static final int RING_SEGMENTS = 24;
    private static final int RIB_SIDES = 4;
    private static final List<Quad> GLASS = glassMesh();
    private static final List<List<Quad>> RIBS = List.of(ribMesh(0, false), ribMesh(1, false), ribMesh(2, false));
    private static final List<List<Quad>> CHANNELS = List.of(ribMesh(0, true), ribMesh(1, true), ribMesh(2, true));

    private ReceiverShellMesh() {
    }

    public static List<Quad> glass() {
        return GLASS;
    }

    public static List<Quad> rib(int axis) {
        return RIBS.get(axis);
    }

    public static List<Quad> channel(int axis) {
        return CHANNELS.get(axis);
    }

    private static List<Quad> glassMesh() {
        // 12 latitude bands by 24 longitude steps give 288 quads; in the two pole bands one edge
        // of each quad collapses to a point.
        var result = new ArrayList<Quad>(LATITUDES * LONGITUDES);
        for (int lat = 0; lat < LATITUDES; lat++) {
            for (int lon = 0; lon < LONGITUDES; lon++) {
                result.add(flat(new Quad(sphere(lat, lon), sphere(lat, lon + 1),
                        sphere(lat + 1, lon + 1), sphere(lat + 1, lon))));
            }
        }
        return List.copyOf(result);
    }

    // Gives all four vertices the averaged face normal for flat shading.
    private static Quad flat(Quad quad) {
        // Summing the four unit normals and renormalising gives their mean direction; at a pole
        // two vertices share (0, ±1, 0) and so count twice.
        double nx = quad.a.nx + quad.b.nx + quad.c.nx + quad.d.nx;
        double ny = quad.a.ny + quad.b.ny + quad.c.ny + quad.d.ny;
        double nz = quad.a.nz + quad.b.nz + quad.c.nz + quad.d.nz;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        return new Quad(normal(quad.a, nx / length, ny / length, nz / length),
                normal(quad.b, nx / length, ny / length, nz / length),
                normal(quad.c, nx / length, ny / length, nz / length),
                normal(quad.d, nx / length, ny / length, nz / length));
    }

    private static Vertex normal(Vertex v, double x, double y, double z) {
        return new Vertex(v.x, v.y, v.z, x, y, z, v.u, v.v);
    }

    private static Vertex sphere(int latitude, int longitude) {
        // phi runs from 0 at the top pole (y = +1) to π at the bottom pole.
        double phi = Math.PI * latitude / LATITUDES;
        // The modulo puts longitude 24 on the same point as 0, closing the seam, while u below
        // uses the unwrapped value so the last column reaches u = 1 instead of wrapping back to 0.
        double theta = Math.TAU * (longitude % LONGITUDES) / LONGITUDES;
        // Forcing the ring radius to zero at both poles stops the rounding of sin(π) from leaving
        // the bottom pole vertices slightly apart.
        double alongCircle = latitude == 0 || latitude == LATITUDES ? 0 : Math.sin(phi);
        double x = alongCircle * Math.cos(theta);
        double y = Math.cos(phi);
        double z = alongCircle * Math.sin(theta);
        return new Vertex(x * RADIUS, y * RADIUS, z * RADIUS, x, y, z,
                (double) longitude / LONGITUDES, (double) latitude / LATITUDES);
    }

    private static List<Quad> ribMesh(int axis, boolean channel) {
        // A rib is a 4-sided tube with corners at tube angles 0, 90, 180 and 270 degrees, giving
        // 24 × 4 = 96 quads; a channel has 2 strips, from -π/8 to 0 and from 0 to π/8, covering
        // the rib's outer ridge in 48 quads.
        int sides = channel ? 2 : RIB_SIDES;
        var result = new ArrayList<Quad>(RING_SEGMENTS * sides);
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            for (int side = 0; side < sides; side++) {
                double a = channel ? (side - 1) * Math.PI / (RIB_SIDES * 2.0) : Math.TAU * side / RIB_SIDES;
                double b = channel ? side * Math.PI / (RIB_SIDES * 2.0) : Math.TAU * (side + 1) / RIB_SIDES;
                // The extra 0.003 places the channel just outside the rib surface instead of on
                // it.
                double radius = RIB_RADIUS + (channel ? 0.003 : 0);
                // Each quad spans one ring segment and one tube step and takes the full 0..1
                // texture square.
                result.add(new Quad(torus(axis, segment, a, radius, 0, 0), torus(axis, segment + 1, a, radius, 1, 0),
                        torus(axis, segment + 1, b, radius, 1, 1), torus(axis, segment, b, radius, 0, 1)));
            }
        }
        return List.copyOf(result);
    }

    private static Vertex torus(int axis, int segment, double tubeAngle, double radius, double u, double v) {
        double theta = Math.TAU * (segment % RING_SEGMENTS) / RING_SEGMENTS;
        // Tube angle 0 points away from the sphere centre: with axis 2, segment 0 and radius 0.12
        // the vertex is (3.42, 0, 0) with normal (1, 0, 0).
        double ringRadius = RADIUS + radius * Math.cos(tubeAngle);
        double offset = radius * Math.sin(tubeAngle);
        double ca = Math.cos(theta);
        double sa = Math.sin(theta);
        double cb = Math.cos(tubeAngle);
        double sb = Math.sin(tubeAngle);
        return switch (axis) {
            // Axis 0 lays the ring in the YZ plane, axis 1 in XZ with the tube offset negated
            // along Y, and axis 2 in XY; normals take the same signs as the positions.
            case 0 -> new Vertex(offset, ringRadius * ca, ringRadius * sa, sb, cb * ca, cb * sa, u, v);
            case 1 -> new Vertex(ringRadius * ca, -offset, ringRadius * sa, cb * ca, -sb, cb * sa, u, v);
            case 2 -> new Vertex(ringRadius * ca, ringRadius * sa, offset, cb * ca, cb * sa, sb, u, v);
            default -> throw new IllegalArgumentException("rib axis");
        };
    }
}

/*
 * Builds quad meshes for a machine: an octagonal plinth, armoured rings around any of the three
 * axes, a panelled frame cube and eight corner attachments. Each mesh is a list of surfaces that
 * carry a tile index and a glow flag. Every shape is assembled through face(), which derives a
 * unit normal from the first three corners and assigns fixed corner UVs. Ring and panel shapes are
 * drawn in the xy plane and turned onto their axis by map(). The common shapes are built once into
 * static fields and handed out as the same unmodifiable lists, while withoutCell() and
 * translated() derive new meshes from any list.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

public final class IndustrialMachineMesh {
    /**
     * A quad with the tile index and glow flag that clipping and translation carry over unchanged
     * to every piece derived from it.
     */
    public record Surface(ReceiverShellMesh.Quad quad, int tile, boolean glow) {
    }

    /**
     * Built once at class load, with the cell at (0, -4, -3) already cut out.
     */
    private static final List<Surface> PLINTH = plinth();

    /**
     * Indexed by axis 0, 1 and 2, so armouredRing() can return RECEIVER_RINGS.get(axis) directly.
     */
    private static final List<List<Surface>> RECEIVER_RINGS =
            List.of(ring(0, 3.3), ring(1, 3.3), ring(2, 3.3));

    /**
     * Cached only for axis 2; radius 3.05 on another axis is rebuilt on every call.
     */
    private static final List<Surface> MATRIX_RING = ring(2, 3.05);

    private static final List<Surface> FRAME_PANEL = framePanel();

    private static final List<Surface> CORE = core();

    private IndustrialMachineMesh() {
    }

    public static List<Surface> receiverPlinth() {
        return PLINTH;
    }

    /**
     * Radius must exceed 0.30 so the inner edge, radius - 0.18, stays more than 0.12 from the
     * axis. Cache hits use exact double equality, so only the literal 3.3 (any axis) and 3.05
     * (axis 2) reuse a list; any other value, even 3.3000001, builds a fresh ring.
     */
    public static List<Surface> armouredRing(int axis, double radius) {
        if (axis < 0 || axis > 2 || !Double.isFinite(radius) || radius <= 0.30D) {
            throw new IllegalArgumentException("ring geometry");
        }
        if (radius == 3.3D) {
            return RECEIVER_RINGS.get(axis);
        }
        if (radius == 3.05D && axis == 2) {
            return MATRIX_RING;
        }
        return ring(axis, radius);
    }

    public static List<Surface> framePanelMesh() {
        return FRAME_PANEL;
    }

    public static List<Surface> coreAttachments() {
        return CORE;
    }

    /** Removes a full cube from generated mesh, including smoothly rotated ring faces. */
    public static List<Surface> withoutCell(List<Surface> mesh, double x, double y, double z) {
        // The cell is the cube of half-size 0.505 around (x, y, z), slightly larger than a unit
        // cube, so faces lying exactly on a unit cell's boundary are removed too.
        ArrayList<Surface> result = new ArrayList<>();
        double[] bounds = {x, y, z};
        for (Surface surface : mesh) {
            List<ReceiverShellMesh.Vertex> current = List.of(surface.quad.a(), surface.quad.b(),
                    surface.quad.c(), surface.quad.d());
            boolean disjoint = false;
            for (int axis = 0; axis < 3; axis++) {
                double minimum = Double.POSITIVE_INFINITY;
                double maximum = Double.NEGATIVE_INFINITY;
                for (ReceiverShellMesh.Vertex vertex : current) {
                    double value = axis == 0 ? vertex.x() : axis == 1 ? vertex.y() : vertex.z();
                    minimum = Math.min(minimum, value);
                    maximum = Math.max(maximum, value);
                }
                // Only the quad's bounding box is tested, and merely touching a cell face counts
                // as disjoint. A quad whose box overlaps the cell but whose shape misses it is
                // still re-emitted below as triangles rather than kept as one quad.
                if (maximum <= bounds[axis] - 0.505D || minimum >= bounds[axis] + 0.505D) {
                    disjoint = true;
                    break;
                }
            }
            if (disjoint) {
                // The quad lies wholly outside the cell; keep it unchanged.
                result.add(surface);
                continue;
            }
            // For each of the six planes (0 and 1 are the low and high x faces, then y, then z),
            // the part outside that plane is emitted and the part inside goes on to the next
            // plane. What remains after all six lies inside the cell and is dropped. The loop
            // stops early once nothing is left.
            for (int plane = 0; plane < 6 && !current.isEmpty(); plane++) {
                int axis = plane / 2;
                boolean low = plane % 2 == 0;
                double boundary = bounds[axis] + (low ? -0.505D : 0.505D);
                appendPolygon(result, surface, clip(current, axis, boundary, low, false));
                current = clip(current, axis, boundary, low, true);
            }
        }
        return List.copyOf(result);
    }

    private static List<ReceiverShellMesh.Vertex> clip(List<ReceiverShellMesh.Vertex> polygon,
                                                       int axis, double boundary, boolean low,
                                                       boolean keepInside) {
        ArrayList<ReceiverShellMesh.Vertex> result = new ArrayList<>();
        // Starting from the last vertex makes the closing edge get tested. The caller never passes
        // an empty polygon. A vertex at distance exactly zero counts as kept in both passes, so
        // the inside and outside pieces share boundary vertices.
        ReceiverShellMesh.Vertex previous = polygon.getLast();
        double previousDistance = distance(previous, axis, boundary, low);
        boolean previousKept = keepInside ? previousDistance >= 0.0D : previousDistance <= 0.0D;
        for (ReceiverShellMesh.Vertex current : polygon) {
            double currentDistance = distance(current, axis, boundary, low);
            boolean currentKept = keepInside ? currentDistance >= 0.0D : currentDistance <= 0.0D;
            if (currentKept != previousKept) {
                // The signs differ here, so the denominator is never zero and t lies in [0, 1].
                // For example, a previous distance of 0.2 and a current one of -0.6 give t = 0.25.
                // Position and UV are interpolated, while the normal is copied, since all corners
                // of a face share one.
                double t = previousDistance / (previousDistance - currentDistance);
                result.add(new ReceiverShellMesh.Vertex(
                        previous.x() + (current.x() - previous.x()) * t,
                        previous.y() + (current.y() - previous.y()) * t,
                        previous.z() + (current.z() - previous.z()) * t,
                        previous.nx(), previous.ny(), previous.nz(),
                        previous.u() + (current.u() - previous.u()) * t,
                        previous.v() + (current.v() - previous.v()) * t));
            }
            if (currentKept) result.add(current);
            previous = current;
            previousDistance = currentDistance;
            previousKept = currentKept;
        }
        return result;
    }

    private static double distance(ReceiverShellMesh.Vertex vertex, int axis, double boundary,
                                   boolean low) {
        double value = axis == 0 ? vertex.x() : axis == 1 ? vertex.y() : vertex.z();
        // Positive on the cell's side of the plane: above the boundary for a low plane, below it
        // for a high plane.
        return low ? value - boundary : boundary - value;
    }

    /**
     * Fans the clipped convex polygon around its first vertex and stores each triangle as a quad
     * whose fourth corner repeats the third, keeping the source tile and glow. Fewer than three
     * vertices add nothing.
     */
    private static void appendPolygon(List<Surface> result, Surface surface,
                                      List<ReceiverShellMesh.Vertex> polygon) {
        // Skip degenerate collinear triangles left after clipping.
        for (int i = 1; i + 1 < polygon.size(); i++) {
            ReceiverShellMesh.Vertex first = polygon.getFirst();
            ReceiverShellMesh.Vertex second = polygon.get(i);
            ReceiverShellMesh.Vertex third = polygon.get(i + 1);
            double ax = second.x() - first.x();
            double ay = second.y() - first.y();
            double az = second.z() - first.z();
            double bx = third.x() - first.x();
            double by = third.y() - first.y();
            double bz = third.z() - first.z();
            // The sum of the absolute cross-product components is zero exactly when the three
            // points are collinear or coincide, as with the zero-length edges left where a vertex
            // lies on a plane.
            double corner = Math.abs(ay * bz - az * by) + Math.abs(az * bx - ax * bz)
                    + Math.abs(ax * by - ay * bx);
            if (corner > 1.0e-10D) {
                result.add(new Surface(new ReceiverShellMesh.Quad(first, second, third, third),
                        surface.tile, surface.glow));
            }
        }
    }

    /** Returns a copy of the mesh shifted by the given offset. */
    public static List<Surface> translated(List<Surface> mesh, double x, double y, double z) {
        ArrayList<Surface> result = new ArrayList<>(mesh.size());
        for (Surface surface : mesh) {
            ReceiverShellMesh.Quad quad = surface.quad;
            result.add(new Surface(new ReceiverShellMesh.Quad(
                    move(quad.a(), x, y, z), move(quad.b(), x, y, z),
                    move(quad.c(), x, y, z), move(quad.d(), x, y, z)),
                    surface.tile, surface.glow));
        }
        return List.copyOf(result);
    }

    private static ReceiverShellMesh.Vertex move(ReceiverShellMesh.Vertex vertex,
                                                 double x, double y, double z) {
        // Only positions move; normals and UVs stay as they were.
        return new ReceiverShellMesh.Vertex(vertex.x() + x, vertex.y() + y, vertex.z() + z,
                vertex.nx(), vertex.ny(), vertex.nz(), vertex.u(), vertex.v());
    }

    /**
     * The rim is the square of half-size 3.5 with its corners chamfered at 3.16, listed in order
     * around the octagon. Even i gives the four long sides and odd i the four diagonal chamfers.
     * The plinth runs from y -5.5 to -3.5.
     */
    private static List<Surface> plinth() {
        ArrayList<Surface> result = new ArrayList<>();
        double[][] rim = {{-3.16, -3.50}, {3.16, -3.50}, {3.50, -3.16}, {3.50, 3.16},
                {3.16, 3.50}, {-3.16, 3.50}, {-3.50, 3.16}, {-3.50, -3.16}};
        for (int i = 0; i < rim.length; i++) {
            double[] a = rim[i];
            double[] b = rim[(i + 1) % rim.length];
            // The outer wall is pulled in to 99.5% of the rim, so the panels at the full rim sit
            // just in front of it.
            face(result, 39, false,
                    point(a[0] * 0.995D, -5.5D, a[1] * 0.995D),
                    point(a[0] * 0.995D, -3.5D, a[1] * 0.995D),
                    point(b[0] * 0.995D, -3.5D, b[1] * 0.995D),
                    point(b[0] * 0.995D, -5.5D, b[1] * 0.995D));
            // Long sides get six panels per layer and chamfers get one. Each panel is trimmed by
            // 0.006 of the side at both ends and by 0.035 at top and bottom, leaving seams. The
            // two layers span -5.5 to -4.5 and -4.5 to -3.5.
            int panels = i % 2 == 0 ? 6 : 1;
            for (int layer = 0; layer < 2; layer++) {
                for (int panel = 0; panel < panels; panel++) {
                    double t0 = panel / (double) panels + 0.006D;
                    double t1 = (panel + 1) / (double) panels - 0.006D;
                    double x0 = a[0] + (b[0] - a[0]) * t0;
                    double z0 = a[1] + (b[1] - a[1]) * t0;
                    double x1 = a[0] + (b[0] - a[0]) * t1;
                    double z1 = a[1] + (b[1] - a[1]) * t1;
                    double low = -5.5D + layer + 0.035D;
                    double high = -4.5D + layer - 0.035D;
                    // Side 0 has constant z of -3.5, so z0 serves both ends. Panel 2 spans about x
                    // -1.016 to -0.038 and is cut to end at -0.5. Panel 3 spans about 0.038 to
                    // 1.016 and is cut to start at 0.5. This leaves x -0.5 to 0.5 open, matching
                    // the cell removed at the end.
                    if (i == 0 && layer == 1 && x0 < 0.5D && x1 > -0.5D) {
                        // Leave a gap around the centre of the first side's upper layer.
                        if (x0 < -0.5D) {
                            face(result, 38, false,
                                    point(x0, low, z0), point(x0, high, z0),
                                    point(-0.5D, high, z0), point(-0.5D, low, z0));
                        }
                        if (x1 > 0.5D) {
                            face(result, 38, false,
                                    point(0.5D, low, z0), point(0.5D, high, z0),
                                    point(x1, high, z0), point(x1, low, z0));
                        }
                    } else {
                        // Panels 1 and 4 of each long side use tile 33; every other panel uses
                        // tile 38.
                        face(result, i % 2 == 0 && panel % 3 == 1
                                        ? 33
                                        : 38, false,
                                point(x0, low, z0), point(x0, high, z0),
                                point(x1, high, z1), point(x1, low, z1));
                    }
                }
            }
            // The glowing band just below the top edge sits at the full rim, not the inset wall.
            face(result, 35, true,
                    point(a[0], -3.59D, a[1]), point(a[0], -3.54D, a[1]),
                    point(b[0], -3.54D, b[1]), point(b[0], -3.59D, b[1]));
            // The top and bottom are wedges from the centre, with the fourth corner repeating the
            // centre. Their corner orders are reversed so face() gives the top an upward normal
            // and the bottom a downward one. On side 0 the top's cross product has a y component
            // of +22.12.
            face(result, 37, false,
                    point(0.0D, -3.5D, 0.0D), point(b[0], -3.5D, b[1]),
                    point(a[0], -3.5D, a[1]), point(0.0D, -3.5D, 0.0D));
            face(result, 38, false,
                    point(0.0D, -5.5D, 0.0D), point(a[0], -5.5D, a[1]),
                    point(b[0], -5.5D, b[1]), point(0.0D, -5.5D, 0.0D));
        }
        // Four pads around (±2.82, ±2.82) straddle the top face at y -3.5.
        for (int x : new int[]{-1, 1}) {
            for (int z : new int[]{-1, 1}) {
                box(result, 39,
                        x * 2.82D - 0.18D, -3.55D, z * 2.82D - 0.18D,
                        x * 2.82D + 0.18D, -3.42D, z * 2.82D + 0.18D);
            }
        }
        // Opens the wall, top and glow band above the gap left in the upper panels. The lower
        // panels end at y -4.535, below the cell's -4.505, so the box test keeps them whole.
        return withoutCell(result, 0.0D, -4.0D, -3.0D);
    }

    /**
     * Builds 24 segments of 15 degrees each in the xy plane, 0.40 thick along z and spanning
     * radius - 0.18 to radius + 0.19, then map() turns the ring to encircle the given axis. The
     * capacity 336 is 24 segments times 14 faces: six for the body and four details on each side.
     */
    private static List<Surface> ring(int axis, double radius) {
        ArrayList<Surface> result = new ArrayList<>(336);
        for (int segment = 0; segment < 24; segment++) {
            // Each segment is inset slightly at both ends, leaving a small gap between neighbours.
            double a = segment * Math.PI / 12.0D + 0.012D;
            double b = (segment + 1) * Math.PI / 12.0D - 0.012D;
            double inner = radius - 0.18D;
            double outer = radius + 0.19D;
            double depth = 0.20D;
            ringBand(result, axis, 32, false, a, b, inner, outer, depth);
            // Swapping a and b reverses the winding so this back face points toward -z.
            ringBand(result, axis, 32, false, b, a, inner, outer, -depth);
            mappedFace(result, axis, 39, false,
                    polar(outer, a, -depth), polar(outer, b, -depth),
                    polar(outer, b, depth), polar(outer, a, depth));
            mappedFace(result, axis, 39, false,
                    polar(inner, b, -depth), polar(inner, a, -depth),
                    polar(inner, a, depth), polar(inner, b, depth));
            // The end caps close each segment at its inset angles, so the 0.024-radian gap between
            // neighbours stays open.
            mappedFace(result, axis, 32, false,
                    polar(inner, a, -depth), polar(outer, a, -depth),
                    polar(outer, a, depth), polar(inner, a, depth));
            mappedFace(result, axis, 32, false,
                    polar(outer, b, -depth), polar(inner, b, -depth),
                    polar(inner, b, depth), polar(outer, b, depth));

            // Details sit 0.003 outside each face, and each further layer sits another 0.001 or
            // 0.002 out, so no detail shares a plane with what lies beneath it. Swapping the angle
            // order on side -1 keeps their winding facing outward.
            for (int side : new int[]{-1, 1}) {
                double front = side * (depth + 0.003D);
                double firstEdge = side > 0 ? a : b;
                double secondEdge = side > 0 ? b : a;
                ringBand(result, axis, 35, true, firstEdge, secondEdge,
                        outer - 0.065D, outer - 0.025D, front);
                double middle = (a + b) * 0.5D;
                // The plate covers the middle 52% of the segment's angle, 0.26 of it on each side
                // of the centre.
                double width = (b - a) * 0.26D;
                ringBand(result, axis, 33, false,
                        middle - side * width, middle + side * width,
                        inner + 0.095D, outer - 0.110D, front + 0.001D * side);
                for (double boltAngle : new double[]{a + 0.035D, b - 0.035D}) {
                    ringBand(result, axis, 34, false,
                            boltAngle - 0.012D * side, boltAngle + 0.012D * side,
                            inner + 0.023D, inner + 0.087D, front + 0.002D * side);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * A cube of half-size 0.485 gets the same trim on all six faces at depth 0.488, just outside
     * the cube: a 0.52 by 0.30 plate, a glowing strip near the top and four 0.07 bolts at ±0.36.
     */
    private static List<Surface> framePanel() {
        ArrayList<Surface> result = new ArrayList<>();
        box(result, 32, -0.485D, -0.485D, -0.485D,
                0.485D, 0.485D, 0.485D);
        for (int axis = 0; axis < 3; axis++) {
            for (int side : new int[]{-1, 1}) {
                double depth = side * 0.488D;
                planar(result, axis, 33, false,
                        -0.26D, -0.15D, 0.26D, 0.15D, depth, side);
                planar(result, axis, 35, true,
                        -0.34D, 0.31D, 0.34D, 0.35D, depth, side);
                for (int x : new int[]{-1, 1}) {
                    for (int y : new int[]{-1, 1}) {
                        planar(result, axis, 34, false,
                                x * 0.36D - 0.035D, y * 0.36D - 0.035D,
                                x * 0.36D + 0.035D, y * 0.36D + 0.035D, depth, side);
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Each of the eight corners gets a 0.24 cube centred at ±0.46 on every axis plus a 0.07 cube
     * further out at ±0.56; box() marks the tile 35 cubes as glowing.
     */
    private static List<Surface> core() {
        ArrayList<Surface> result = new ArrayList<>();
        for (int x : new int[]{-1, 1}) {
            for (int y : new int[]{-1, 1}) {
                for (int z : new int[]{-1, 1}) {
                    box(result, 39,
                            x * 0.46D - 0.12D, y * 0.46D - 0.12D, z * 0.46D - 0.12D,
                            x * 0.46D + 0.12D, y * 0.46D + 0.12D, z * 0.46D + 0.12D);
                    box(result, 35,
                            x * 0.56D - 0.035D, y * 0.56D - 0.035D, z * 0.56D - 0.035D,
                            x * 0.56D + 0.035D, y * 0.56D + 0.035D, z * 0.56D + 0.035D);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds a rectangle in u and v at the given depth along the axis. For side -1 the u corners
     * are swapped so the normal points toward the negative side, away from the cube's centre.
     */
    private static void planar(List<Surface> result, int axis, int tile, boolean glow,
                               double u0, double v0, double u1, double v1,
                               double normal, int side) {
        if (side > 0) {
            mappedFace(result, axis, tile, glow,
                    point(u0, v0, normal), point(u1, v0, normal),
                    point(u1, v1, normal), point(u0, v1, normal));
        } else {
            mappedFace(result, axis, tile, glow,
                    point(u1, v0, normal), point(u0, v0, normal),
                    point(u0, v1, normal), point(u1, v1, normal));
        }
    }

    private static void ringBand(List<Surface> result, int axis, int tile, boolean glow,
                                 double a, double b, double inner, double outer, double normal) {
        mappedFace(result, axis, tile, glow,
                polar(inner, a, normal), polar(outer, a, normal),
                polar(outer, b, normal), polar(inner, b, normal));
    }

    private static double[] polar(double radius, double angle, double normal) {
        return point(radius * Math.cos(angle), radius * Math.sin(angle), normal);
    }

    private static double[] point(double x, double y, double z) {
        return new double[]{x, y, z};
    }

    /**
     * Axis 0 sends (x, y, z) to (z, x, y) and axis 1 sends it to (x, z, -y), moving a normal along
     * z onto x or y. Both are proper rotations, so winding still matches facing. Any other axis
     * leaves the point as it is.
     */
    private static double[] map(int axis, double[] point) {
        return switch (axis) {
            case 0 -> point(point[2], point[0], point[1]);
            case 1 -> point(point[0], point[2], -point[1]);
            default -> point;
        };
    }

    private static void mappedFace(List<Surface> result, int axis, int tile, boolean glow,
                                   double[] a, double[] b, double[] c, double[] d) {
        face(result, tile, glow, map(axis, a), map(axis, b), map(axis, c), map(axis, d));
    }

    /**
     * The normal is (b - a) × (c - a), so corner order sets the facing and d has no effect on it.
     * Faces with collinear or coincident first corners are dropped, so a list may hold fewer faces
     * than it reserves. UVs are fixed per corner, so each face shows its whole tile, and a wedge's
     * repeated d still gets UV (0, 0).
     */
    private static void face(List<Surface> result, int tile, boolean glow,
                             double[] a, double[] b, double[] c, double[] d) {
        double ux = b[0] - a[0];
        double uy = b[1] - a[1];
        double uz = b[2] - a[2];
        double vx = c[0] - a[0];
        double vy = c[1] - a[1];
        double vz = c[2] - a[2];
        double nx = uy * vz - uz * vy;
        double ny = uz * vx - ux * vz;
        double nz = ux * vy - uy * vx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length <= 0.000000000001D) {
            return;
        }
        nx /= length;
        ny /= length;
        nz /= length;
        result.add(new Surface(new ReceiverShellMesh.Quad(
                vertex(a, nx, ny, nz, 0.0D, 1.0D),
                vertex(b, nx, ny, nz, 1.0D, 1.0D),
                vertex(c, nx, ny, nz, 1.0D, 0.0D),
                vertex(d, nx, ny, nz, 0.0D, 0.0D)), tile, glow));
    }

    private static ReceiverShellMesh.Vertex vertex(double[] point,
                                                   double nx, double ny, double nz,
                                                   double u, double v) {
        return new ReceiverShellMesh.Vertex(point[0], point[1], point[2], nx, ny, nz, u, v);
    }

    public static void box(List<Surface> result, int tile,
                           double x0, double y0, double z0,
                           double x1, double y1, double z1) {
        // Glow comes from the tile rather than a parameter: only tiles 35 and 36 glow.
        boolean glow = tile == 35
                || tile == 36;
        // The faces, in order -z, +z, -x, +x, +y and -y, are wound outward when each minimum is
        // below its maximum.
        face(result, tile, glow, point(x0, y0, z0), point(x0, y1, z0),
                point(x1, y1, z0), point(x1, y0, z0));
        face(result, tile, glow, point(x1, y0, z1), point(x1, y1, z1),
                point(x0, y1, z1), point(x0, y0, z1));
        face(result, tile, glow, point(x0, y0, z1), point(x0, y1, z1),
                point(x0, y1, z0), point(x0, y0, z0));
        face(result, tile, glow, point(x1, y0, z0), point(x1, y1, z0),
                point(x1, y1, z1), point(x1, y0, z1));
        face(result, tile, glow, point(x0, y1, z0), point(x0, y1, z1),
                point(x1, y1, z1), point(x1, y1, z0));
        face(result, tile, glow, point(x0, y0, z1), point(x0, y0, z0),
                point(x1, y0, z0), point(x1, y0, z1));
    }
}

/*
 * Builds the workstation's static render geometry once at class load: the emitter assembly and its
 * stepped foundation, the outer casing with panels, rear intake rings, lamps and vents, and the
 * glass panes. IndustrialMachineMesh.box appends tile-tagged faces to a list; glowBox rewraps such
 * faces with the glow flag set, and the panel, vent and ring helpers stack thin boxes whose depths
 * step outward from the casing planes. Coordinates are in blocks, mostly written in sixteenths or
 * thirty-seconds, with the casing spanning -3.5 to 3.5 on each axis. Each list is frozen with
 * List.copyOf and handed out unchanged by its accessor.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

public final class WorkstationVisualMesh {
    /**
     * The fields initialise in declaration order; no builder reads them, so the order carries no
     * dependency.
     */
    private static final List<IndustrialMachineMesh.Surface> STATION = build();
    private static final List<IndustrialMachineMesh.Surface> SHELL = buildShell();
    private static final List<ReceiverShellMesh.Quad> GLASS = buildGlass();

    private WorkstationVisualMesh() {}

    public static List<IndustrialMachineMesh.Surface> surfaces() {
        return STATION;
    }

    public static List<IndustrialMachineMesh.Surface> shellSurfaces() {
        return SHELL;
    }

    public static List<ReceiverShellMesh.Quad> glass() {
        return GLASS;
    }

    private static List<IndustrialMachineMesh.Surface> build() {
        ArrayList<IndustrialMachineMesh.Surface> result = new ArrayList<>();

        // Glowing central frame and horizontal beam arms on both sides.
        for (int sign : new int[]{-1, 1}) {
            // For sign -1 the bar spans -0.625 to -0.5 and for +1 it spans 0.5 to 0.625, so the
            // first call lays the upright sides and the second the top and bottom of a square
            // outline 1.25 across, between z 2.375 and 2.5.
            double edge = sign < 0 ? -0.625 : 0.5;
            glowBox(result, 41, edge, -0.625, 38.0 / 16.0,
                    edge + 0.125, 0.625, 2.5);
            glowBox(result, 41, -0.5, edge, 38.0 / 16.0,
                    0.5, edge + 0.125, 2.5);

            // Each arm runs outward from 11/16 to 35/16 on its side and is 6/16 tall, with a 1/16
            // glowing strip on its lower-z face from z 77/32 to 39/16.
            double low = sign < 0 ? -35.0 / 16.0 : 11.0 / 16.0;
            double high = sign < 0 ? -11.0 / 16.0 : 35.0 / 16.0;
            IndustrialMachineMesh.box(result, 38, low, -3.0 / 16.0,
                    39.0 / 16.0, high, 3.0 / 16.0, 2.5);
            glowBox(result, 41, low, -0.5 / 16.0, 77.0 / 32.0,
                    high, 0.5 / 16.0, 39.0 / 16.0);
        }

        // Corner supports around each of the four emitter nodes.
        for (int sx : new int[]{-1, 1}) for (int sy : new int[]{-1, 1}) {
            for (int cornerX : new int[]{-1, 1}) {
                for (int cornerY : new int[]{-1, 1}) {
                    // Node centres sit at ±18/16 (1.125), the same x and y as the emitter points
                    // in WorkstationOptics; each post is a 2/16 square offset ±6.5/16 from its
                    // node, so sx = 1, cornerX = -1 centres it at x = 11.5/16.
                    double x = sx * (18.0 / 16.0) + cornerX * (6.5 / 16.0);
                    double y = sy * (18.0 / 16.0) + cornerY * (6.5 / 16.0);
                    IndustrialMachineMesh.box(result, 44,
                            x - 1.0 / 16.0, y - 1.0 / 16.0, 39.0 / 16.0,
                            x + 1.0 / 16.0, y + 1.0 / 16.0, 2.5);
                }
            }
        }

        // Stepped foundation plates below the emitter.
        IndustrialMachineMesh.box(result, 5, -26.0 / 16.0, -2.5,
                -26.0 / 16.0, 26.0 / 16.0, -36.0 / 16.0, 26.0 / 16.0);
        // The three plates stack without gaps, at y -40/16 to -36/16, -36/16 to -34/16 and -34/16
        // to -32/16, narrowing from 52/16 to 46/16 to 42/16 across so each steps inward.
        IndustrialMachineMesh.box(result, 44, -23.0 / 16.0, -36.0 / 16.0,
                -23.0 / 16.0, 23.0 / 16.0, -34.0 / 16.0, 23.0 / 16.0);
        IndustrialMachineMesh.box(result, 7, -21.0 / 16.0, -34.0 / 16.0,
                -21.0 / 16.0, 21.0 / 16.0, -32.0 / 16.0, 21.0 / 16.0);
        for (int sign : new int[]{-1, 1}) {
            // x0 is -24/16 or 23/16, so each 1/16 trim strip sits just outside the ±23/16 edge of
            // the middle plate, over the upper half of its height; z0 does the same for the other
            // two edges.
            double x0 = sign < 0 ? -1.5 : 23.0 / 16.0;
            IndustrialMachineMesh.box(result, 32, x0, -35.0 / 16.0,
                    -23.0 / 16.0, x0 + 1.0 / 16.0, -34.0 / 16.0,
                    23.0 / 16.0);
            double z0 = sign < 0 ? -1.5 : 23.0 / 16.0;
            IndustrialMachineMesh.box(result, 32, -23.0 / 16.0,
                    -35.0 / 16.0, z0, 23.0 / 16.0, -34.0 / 16.0,
                    z0 + 1.0 / 16.0);
        }
        // A 3×3 grid of 10/16-square studs spaced 13/16 apart, each 1/16 tall and resting on the
        // top plate at y -32/16.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            IndustrialMachineMesh.box(result, 38,
                    x * (13.0 / 16.0) - 0.3125, -2.0,
                    z * (13.0 / 16.0) - 0.3125,
                    x * (13.0 / 16.0) + 0.3125, -31.0 / 16.0,
                    z * (13.0 / 16.0) + 0.3125);
        }
        return List.copyOf(result);
    }

    /**
     * The floor slab goes into a scratch list first so its faces can be filtered before they join
     * the result.
     */
    private static List<IndustrialMachineMesh.Surface> buildShell() {
        ArrayList<IndustrialMachineMesh.Surface> result = new ArrayList<>();

        ArrayList<IndustrialMachineMesh.Surface> floor = new ArrayList<>();
        // The floor's top face leaves the controller cell open.
        IndustrialMachineMesh.box(floor, 32, -56.0 / 16.0, -3.5,
                -56.0 / 16.0, 56.0 / 16.0, -40.0 / 16.0, 56.0 / 16.0);
        for (IndustrialMachineMesh.Surface surface : floor) {
            // Faces are told apart by their first vertex's normal with exact comparisons, which
            // needs box to give each face an exact ±1.0 axis normal; the -z face is dropped here,
            // the top face is cut by withoutCell, and the rest pass through.
            if (surface.quad().a().nz() == -1.0) continue; // replaced by the split front face
            if (surface.quad().a().ny() == 1.0) {
                result.addAll(IndustrialMachineMesh.withoutCell(
                        List.of(surface), 0.0, -48.0 / 16.0, -3.0));
            } else {
                result.add(surface);
            }
        }

        // Front face of the floor, split around the controller opening.
        result.add(new IndustrialMachineMesh.Surface(front(-3.5, -3.5,
                -0.5, -2.5, -3.5), 32, false));
        // With the quad before it this covers x -3.5 to -0.5 and 0.5 to 3.5 on the z -3.5 plane,
        // leaving a one-block gap in the middle; front() gives both a -z normal.
        result.add(new IndustrialMachineMesh.Surface(front(0.5, -3.5,
                3.5, -2.5, -3.5), 32, false));
        // Roof slab from y 2.5 to 3.5, kept whole, unlike the floor.
        IndustrialMachineMesh.box(result, 32, -3.5, 2.5, -3.5, 3.5, 3.5, 3.5);

        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1}) {
            // Corner columns are one block square at -3.5 or 2.5 on x and z and fill the height
            // between floor and roof; their panels are inset 1/32 from each column edge and face
            // outward along z for sz and along x for sx.
            double x = sx < 0 ? -3.5 : 2.5;
            double z = sz < 0 ? -3.5 : 2.5;
            IndustrialMachineMesh.box(result, 32, x, -2.5, z,
                    x + 1.0, 2.5, z + 1.0);
            frontPanel(result, x + 1.0 / 32.0, -79.0 / 32.0,
                    x + 31.0 / 32.0, 79.0 / 32.0, sz);
            sidePanel(result, z + 1.0 / 32.0, -79.0 / 32.0,
                    z + 31.0 / 32.0, 79.0 / 32.0, sx);
            // Small fittings near the bottom and top of each corner column.
            for (int end : new int[]{-1, 1}) {
                // Fittings are 1.5/16 square and 0.25/16 deep, at y -37/16 and 71/32, just beyond
                // the casing face at z -57/16 to -56.75/16 or 56.75/16 to 57/16.
                double y = end < 0 ? -37.0 / 16.0
                        : 71.0 / 32.0;
                double z0 = sz < 0 ? -57.0 / 16.0 : 56.75 / 16.0;
                IndustrialMachineMesh.box(result, 44, x + 3.0 / 16.0,
                        y, z0, x + 4.5 / 16.0, y + 1.5 / 16.0,
                        z0 + 0.25 / 16.0);
            }
        }

        // Rear wall around a one-block central opening.
        IndustrialMachineMesh.box(result, 38, -2.5, -2.5, 2.5,
                -0.5, 2.5, 3.5);
        // The four boxes fill the z 2.5 to 3.5 wall between the corner columns except the square
        // x, y -0.5 to 0.5, which the rear pane in buildGlass covers.
        IndustrialMachineMesh.box(result, 38, 0.5, -2.5, 2.5,
                2.5, 2.5, 3.5);
        IndustrialMachineMesh.box(result, 38, -0.5, -2.5, 2.5,
                0.5, -0.5, 3.5);
        IndustrialMachineMesh.box(result, 38, -0.5, 0.5, 2.5, 0.5, 2.5, 3.5);

        // Three concentric rings around the opening, the innermost glowing.
        intakeRing(result, 7, false, 26.0 / 16.0, 21.0 / 16.0,
                3.5, 3.53125);
        // Ring radii meet edge to edge, 26/16 to 21/16, 21/16 to 16/16 and 16/16 to 13/16, while
        // each inner ring reaches further out in z, to 3.53125, 3.546875 and 3.5625, the glowing
        // one starting where the middle one ends.
        intakeRing(result, 5, false, 21.0 / 16.0, 16.0 / 16.0,
                3.5, 3.546875);
        intakeRing(result, 41, true, 16.0 / 16.0, 13.0 / 16.0,
                3.546875, 3.5625);

        // Eight status lamps at 45-degree increments.
        for (int[] xy : new int[][]{{0, 28}, {20, 20}, {28, 0}, {20, -20},
                {0, -28}, {-20, -20}, {-28, 0}, {-20, 20}}) {
            // Axis lamps sit 28/16 from the centre and diagonal ones at (20, 20)/16, about
            // 28.3/16, so an axis lamp's 4/16 base reaches in exactly to the outer ring's 26/16
            // edge; the 2/16 glowing cap sits on the base in z.
            double x = xy[0] / 16.0;
            double y = xy[1] / 16.0;
            IndustrialMachineMesh.box(result, 44, x - 2.0 / 16.0,
                    y - 2.0 / 16.0, 3.5, x + 2.0 / 16.0, y + 2.0 / 16.0,
                    3.546875);
            glowBox(result, 41, x - 1.0 / 16.0, y - 1.0 / 16.0,
                    3.546875, x + 1.0 / 16.0, y + 1.0 / 16.0, 3.5625);
        }

        // Panels on the floor and roof slabs.
        for (int end : new int[]{-1, 1}) {
            // end -1 is the floor slab (y -3.5 to -2.5) and +1 the roof; the 1/32 offsets inset
            // panels from the slab's top and bottom.
            double low = end < 0 ? -3.5 : 2.5;
            double high = end < 0 ? -2.5 : 3.5;

            for (int direction : new int[]{-1, 1}) {
                // Only the floor's front is split, into x -111/32 to -17/32 and 17/32 to 111/32,
                // clearing the opening from -16/32 to 16/32 by 1/32; elsewhere one panel spans
                // -111/32 to 111/32.
                if (end < 0 && direction < 0) {
                    frontPanel(result, -111.0 / 32.0, low + 1.0 / 32.0,
                            -17.0 / 32.0, high - 1.0 / 32.0, direction);
                    frontPanel(result, 17.0 / 32.0, low + 1.0 / 32.0,
                            111.0 / 32.0, high - 1.0 / 32.0, direction);
                } else {
                    frontPanel(result, -111.0 / 32.0, low + 1.0 / 32.0,
                            111.0 / 32.0, high - 1.0 / 32.0, direction);
                }
                // Side panels span z -79/32 to 79/32, stopping 1/32 short of the corner columns,
                // which carry panels of their own.
                sidePanel(result, -79.0 / 32.0, low + 1.0 / 32.0,
                        79.0 / 32.0, high - 1.0 / 32.0, direction);
            }

            // Two four-slat vents on the front of each slab.
            for (int side : new int[]{-1, 1}) {
                // frontVent always builds on the -z face, so each slab gets two front vents, at x
                // -2.25 to -0.75 and 0.75 to 2.25, half a block tall and a quarter block above the
                // slab's bottom.
                double x0 = side < 0 ? -2.25 : 0.75;
                frontVent(result, x0, low + 0.25, x0 + 1.5, low + 0.75);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Lays three nested layers on the z face that direction picks: a 1/32 tile-5 plate, a tile-7
     * layer inset 2/32 and 0.5/32 thick, and a tile-38 layer inset 3/32 and 0.25/32 thick. Each
     * starts where the last ends, so for -1 they fill z -3.53125 to -3.5, -3.546875 to -3.53125
     * and -3.5546875 to -3.546875, mirrored from 3.5 out to 3.5546875 for +1.
     */
    private static void frontPanel(List<IndustrialMachineMesh.Surface> result,
            double x0, double y0, double x1, double y1, int direction) {
        double z = direction < 0 ? -3.53125 : 3.5;
        IndustrialMachineMesh.box(result, 5, x0, y0, z, x1, y1, z + 1.0 / 32.0);
        z = direction < 0 ? -3.546875 : 3.53125;
        IndustrialMachineMesh.box(result, 7, x0 + 2.0 / 32.0,
                y0 + 2.0 / 32.0, z, x1 - 2.0 / 32.0,
                y1 - 2.0 / 32.0, z + 0.5 / 32.0);
        z = direction < 0 ? -3.5546875 : 3.546875;
        IndustrialMachineMesh.box(result, 38, x0 + 3.0 / 32.0,
                y0 + 3.0 / 32.0, z, x1 - 3.0 / 32.0,
                y1 - 3.0 / 32.0, z + 0.25 / 32.0);
    }

    /**
     * Same three-layer stack as frontPanel, on the x face that direction picks, with z in the role
     * of x.
     */
    private static void sidePanel(List<IndustrialMachineMesh.Surface> result,
            double z0, double y0, double z1, double y1, int direction) {
        double x = direction < 0 ? -3.53125 : 3.5;
        IndustrialMachineMesh.box(result, 5, x, y0, z0, x + 1.0 / 32.0, y1, z1);
        x = direction < 0 ? -3.546875 : 3.53125;
        IndustrialMachineMesh.box(result, 7, x, y0 + 2.0 / 32.0,
                z0 + 2.0 / 32.0, x + 0.5 / 32.0,
                y1 - 2.0 / 32.0, z1 - 2.0 / 32.0);
        x = direction < 0 ? -3.5546875 : 3.546875;
        IndustrialMachineMesh.box(result, 38, x, y0 + 3.0 / 32.0,
                z0 + 3.0 / 32.0, x + 0.25 / 32.0,
                y1 - 3.0 / 32.0, z1 - 3.0 / 32.0);
    }

    private static void frontVent(List<IndustrialMachineMesh.Surface> result,
            double x0, double y0, double x1, double y1) {
        // Backing plate with four slats in front of it.
        IndustrialMachineMesh.box(result, 5, x0, y0, -3.55859375,
                x1, y1, -3.546875);
        // Slat positions depend only on y0: they start 4/64, 11/64, 18/64 and 25/64 above it and
        // are 2/64 tall, so in the half-block vents used here the top slat ends 5/64 below y1.
        // Slats lie further out on -z than the plate, inset 4/64 at each side.
        for (int slat = 0; slat < 4; slat++) {
            double y = y0 + (4.0 + 7.0 * slat) / 64.0;
            IndustrialMachineMesh.box(result, 7, x0 + 4.0 / 64.0, y,
                    -57.0 / 16.0, x1 - 4.0 / 64.0,
                    y + 2.0 / 64.0, -3.55859375);
        }
    }

    /**
     * Four panes, doubled by addPane into eight quads: the front at z -55.5/16 and two sides at x
     * ±55.5/16, each 5 blocks square, plus a one-block pane at z 55.5/16 over the rear opening;
     * 55.5/16 lies 0.5/16 inside the ±3.5 casing planes.
     */
    private static List<ReceiverShellMesh.Quad> buildGlass() {
        ArrayList<ReceiverShellMesh.Quad> panes = new ArrayList<>();
        addPane(panes, front(-2.5, -2.5, 2.5, 2.5, -55.5 / 16.0));
        for (int side : new int[]{-1, 1}) {
            double x = side * 55.5 / 16.0;
            ReceiverShellMesh.Vertex a = vertex(x, -2.5, -2.5, side, 0, 0, 0, 0);
            ReceiverShellMesh.Vertex b = vertex(x, -2.5, 2.5, side, 0, 0, 1, 0);
            ReceiverShellMesh.Vertex c = vertex(x, 2.5, 2.5, side, 0, 0, 1, 1);
            ReceiverShellMesh.Vertex d = vertex(x, 2.5, -2.5, side, 0, 0, 0, 1);
            // The +x side lists the same corners in reverse order, flipping the winding to suit
            // its opposite normal.
            addPane(panes, side > 0 ? new ReceiverShellMesh.Quad(d, c, b, a)
                    : new ReceiverShellMesh.Quad(a, b, c, d));
        }
        // front() gives this pane a -z normal; addPane supplies the +z copy.
        addPane(panes, front(-0.5, -0.5, 0.5, 0.5, 55.5 / 16.0));
        return List.copyOf(panes);
    }

    private static ReceiverShellMesh.Quad front(double x0, double y0, double x1,
            double y1, double z) {
        // Corners run (x0, y0), (x0, y1), (x1, y1), (x1, y0) with texture coordinates from 0 to 1,
        // so the texture stretches over the quad whatever its size.
        return new ReceiverShellMesh.Quad(vertex(x0, y0, z, 0, 0, -1, 0, 0),
                vertex(x0, y1, z, 0, 0, -1, 0, 1),
                vertex(x1, y1, z, 0, 0, -1, 1, 1),
                vertex(x1, y0, z, 0, 0, -1, 1, 0));
    }

    private static ReceiverShellMesh.Vertex vertex(double x, double y, double z,
            double nx, double ny, double nz, double u, double v) {
        return new ReceiverShellMesh.Vertex(x, y, z, nx, ny, nz, u, v);
    }

    private static void addPane(List<ReceiverShellMesh.Quad> panes,
            ReceiverShellMesh.Quad quad) {
        panes.add(quad);
        // Listing d, c, b, a reverses the winding and reverse() negates each normal, so the copy
        // faces the other way while each corner keeps its position and u, v.
        panes.add(new ReceiverShellMesh.Quad(reverse(quad.d()), reverse(quad.c()),
                reverse(quad.b()), reverse(quad.a())));
    }

    private static ReceiverShellMesh.Vertex reverse(
            ReceiverShellMesh.Vertex vertex) {
        return new ReceiverShellMesh.Vertex(vertex.x(), vertex.y(), vertex.z(),
                -vertex.nx(), -vertex.ny(), -vertex.nz(),
                vertex.u(), vertex.v());
    }

    private static void glowBox(List<IndustrialMachineMesh.Surface> result,
            int tile, double x0, double y0, double z0,
            double x1, double y1, double z1) {
        // The box is built into a scratch list, then each face is rewrapped with the same tile and
        // the glow flag true.
        ArrayList<IndustrialMachineMesh.Surface> faces = new ArrayList<>();
        IndustrialMachineMesh.box(faces, tile, x0, y0, z0, x1, y1, z1);
        for (IndustrialMachineMesh.Surface face : faces) {
            result.add(new IndustrialMachineMesh.Surface(
                    face.quad(), tile, true));
        }
    }

    private static void intakeRing(List<IndustrialMachineMesh.Surface> result,
            int tile, boolean glow, double outer, double inner,
            double z0, double z1) {
        double step = 0.25;
        // Cells are 0.25 blocks; for outer 26/16 the radius is ceil(6.5) = 7, so rows -7 to 6
        // cover y -1.75 to 1.75.
        int radius = (int) Math.ceil(outer / step);

        // Each row of the annulus is emitted as horizontal runs of filled
        // cells whose centres lie between the two radii.
        for (int y = -radius; y < radius; y++) {
            int start = Integer.MIN_VALUE;
            for (int x = -radius; x <= radius; x++) {
                double distance = Math.pow((x + 0.5) * step, 2.0)
                        + Math.pow((y + 0.5) * step, 2.0);
                // Column x = radius is never filled and closes any run still open at the row's
                // end. Example: outer 1, inner 13/16, row y = 0 (centre 0.125): cell x = 3 has
                // centre 0.875 and squared distance 0.78125, within 1 and above 0.66015625, while
                // x = 2 falls in the hole and x = 4 is the closing column, giving one box from x
                // 0.75 to 1.0.
                boolean filled = x < radius && distance <= outer * outer
                        && distance >= inner * inner;
                if (filled && start == Integer.MIN_VALUE) start = x;
                // A run ends at the first unfilled cell, so its box spans start * step up to x *
                // step; rows crossing the hole give two runs.
                if (!filled && start != Integer.MIN_VALUE) {
                    if (glow) {
                        glowBox(result, tile, start * step,
                                y * step, z0, x * step,
                                (y + 1) * step, z1);
                    } else {
                        IndustrialMachineMesh.box(result, tile,
                                start * step, y * step, z0,
                                x * step, (y + 1) * step, z1);
                    }
                    start = Integer.MIN_VALUE;
                }
            }
        }
    }
}

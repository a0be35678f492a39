/*
 * Builds a hexagonal crystal once: a six-sided prism of radius 0.55 from y -0.75 to 0.75, capped
 * by pyramids meeting at y ±1.35. Each face goes through add, which derives a unit normal from its
 * first three corners and sets fixed corner UVs. Caps are quads whose last corner repeats the
 * third, so they draw as triangles.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

/** Hexagonal crystal: a prism band with pyramid caps on top and bottom. */
public final class DeflectorCrystalMesh {
    private static final List<IndustrialMachineMesh.Surface> SURFACES = build();

    private DeflectorCrystalMesh() {}
    public static List<IndustrialMachineMesh.Surface> surfaces() { return SURFACES; }

    private static List<IndustrialMachineMesh.Surface> build() {
        ArrayList<IndustrialMachineMesh.Surface> s = new ArrayList<>();
        // Per hexagon edge: one side face of the prism, one top cap triangle and one bottom cap triangle.
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0, b = (i + 1) * Math.PI / 3.0;
            double[] v0 = {0.55 * Math.cos(a), -.75, .55 * Math.sin(a)};
            double[] v1 = {v0[0], .75, v0[2]};
            double[] v2 = {0.55 * Math.cos(b), -.75, 0.55 * Math.sin(b)};
            double[] v3 = {v2[0], .75, v2[2]};
            // Tiles alternate between 52 and 53 around the hexagon, and the bottom cap takes the
            // opposite tile to the side face above it.
            add(s, v0, v1, v3, v2, i % 2 == 0 ? 52 : 53);
            add(s, v1, new double[]{0, 1.35, 0}, v3, v3, i % 2 == 0 ? 52 : 53);
            add(s, v0, v2, new double[]{0, -1.35, 0}, new double[]{0, -1.35, 0}, i % 2 == 0 ? 53 : 52);
        }
        return List.copyOf(s);
    }

    private static void add(List<IndustrialMachineMesh.Surface> out, double[] a, double[] b,
            double[] c, double[] d, int tile) {
        double ux = b[0]-a[0], uy = b[1]-a[1], uz = b[2]-a[2];
        double vx = c[0]-a[0], vy = c[1]-a[1], vz = c[2]-a[2];
        // Cross product of (b - a) and (c - a); with the corner order used in build it points
        // outward, e.g. the first side face gets a normal toward 30 degrees, midway between its
        // two edges.
        double nx = uy*vz - uz*vy, ny = uz*vx - ux*vz, nz = ux*vy - uy*vx;
        double len = Math.sqrt(nx*nx+ny*ny+nz*nz);
        out.add(new IndustrialMachineMesh.Surface(new ReceiverShellMesh.Quad(
                vertex(a, nx/len, ny/len, nz/len, 0, 1), vertex(b, nx/len, ny/len, nz/len, 0, 0),
                vertex(c, nx/len, ny/len, nz/len, 1, 0), vertex(d, nx/len, ny/len, nz/len, 1, 1)),
                tile, true));
    }
    private static ReceiverShellMesh.Vertex vertex(double[] p, double nx, double ny, double nz, double u, double v) {
        return new ReceiverShellMesh.Vertex(p[0], p[1], p[2], nx, ny, nz, u, v);
    }
}

/*
 * Voxelizes a spherical lattice shell on a quarter-block grid and adds tube collars around its
 * openings. It builds a six-port mesh (with Y openings) and a four-port mesh (X and Z only) once;
 * surfaces(boolean) picks one and surfaces() returns the six-port mesh.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

public final class DeflectorShellMesh {
    private static final List<IndustrialMachineMesh.Surface> SURFACES = build(true);
    private static final List<IndustrialMachineMesh.Surface> HISTORICAL = build(false);

    private DeflectorShellMesh() {}
    public static List<IndustrialMachineMesh.Surface> surfaces() { return SURFACES; }
    public static List<IndustrialMachineMesh.Surface> surfaces(boolean sixPorts) {
        return sixPorts ? SURFACES : HISTORICAL;
    }

    private static List<IndustrialMachineMesh.Surface> build(boolean sixPorts) {
        // Spherical lattice shell with cylindrical openings along X and Z, and along Y
        // only when all six ports are present; each opening gets a short port collar.
        ArrayList<PixelAssemblyMesh.Box> p = new ArrayList<>();
        for (int x = -14; x < 14; x++) for (int y = -14; y < 14; y++) for (int z = -14; z < 14; z++) {
            double cx = (x + .5) / 4, cy = (y + .5) / 4, cz = (z + .5) / 4;
            double r2 = cx * cx + cy * cy + cz * cz;
            // Keeps voxels whose centers lie between radius 2.9 (8.41) and 3.35 (11.2225) from the
            // origin.
            if (r2 > 11.2225 || r2 < 8.41) continue;
            // Cuts an opening of radius 1.7 around an axis once the voxel lies more than 2.25 out
            // along that axis.
            if (Math.abs(cx) > 2.25 && cy*cy + cz*cz < 2.8899999999999997) continue;
            if (Math.abs(cz) > 2.25 && cx*cx + cy*cy < 2.8899999999999997) continue;
            if (sixPorts && Math.abs(cy) > 2.25 && cx*cx + cz*cz < 2.8899999999999997) continue;
            double edge = Math.min(Math.abs(cx), Math.min(Math.abs(cy), Math.abs(cz)));
            // Voxel centers sit at odd multiples of 0.125, so edge below 0.14 marks voxels next to
            // a coordinate plane (glowing tile 6 seams) and below 0.39 the next voxel out (tile
            // 7).
            int tile = edge < .14 ? 6 : edge < .39 ? 7 : 5;
            p.add(new PixelAssemblyMesh.Box(tile, tile == 6, x / 4.0, y / 4.0, z / 4.0,
                    (x + 1) / 4.0, (y + 1) / 4.0, (z + 1) / 4.0));
        }
        for (int axis : sixPorts ? new int[]{0, 1, 2} : new int[]{0, 2}) for (int dir : new int[]{-1, 1}) {
            for (int i = -8; i < 8; i++) for (int j = -8; j < 8; j++) {
                double a = (i + .5) / 4.0, b = (j + .5) / 4.0, r2 = a*a + b*b;
                // Collar cross-sections are rings of radius 1.7 to 1.95, spanning 2.75 to 3.5
                // along the axis on each side; the inner band below radius 1.8 glows with tile 6.
                if (r2 < 2.8899999999999997 || r2 > 3.8024999999999998) continue;
                double near = dir < 0 ? -3.5 : 2.75, far = dir < 0 ? -2.75 : 3.5;
                int tile = r2 < 3.24 ? 6 : 44;
                p.add(axis == 0 ? new PixelAssemblyMesh.Box(tile, tile == 6, near, i/4.0, j/4.0, far, (i+1)/4.0, (j+1)/4.0)
                     : axis == 1 ? new PixelAssemblyMesh.Box(tile, tile == 6, i/4.0, near, j/4.0, (i+1)/4.0, far, (j+1)/4.0)
                     : new PixelAssemblyMesh.Box(tile, tile == 6, i/4.0, j/4.0, near, (i+1)/4.0, (j+1)/4.0, far));
            }
        }
        return PixelAssemblyMesh.build(p);
    }
}

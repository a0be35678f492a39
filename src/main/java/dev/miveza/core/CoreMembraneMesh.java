/*
 * Precomputes two flat rings as one-pixel-thick runs of boxes at 1/16 block scale, with outer and
 * inner radii of 23/21 and 26/24 pixels; ring(index) serves them by index 0 or 1.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat one-pixel-thick annuli built from pixel boxes.
 */
public final class CoreMembraneMesh {
    private static final List<List<IndustrialMachineMesh.Surface>> RINGS =
            List.of(build(23, 21), build(26, 24));

    private CoreMembraneMesh() {}
    public static List<IndustrialMachineMesh.Surface> ring(int index) { return RINGS.get(index); }

    private static List<IndustrialMachineMesh.Surface> build(int outer, int inner) {
        ArrayList<PixelAssemblyMesh.Box> p = new ArrayList<>();
        for (int y = -outer; y < outer; y++) {
            int start = Integer.MIN_VALUE;
            for (int x = -outer; x <= outer; x++) {
                double r2 = (x + .5) * (x + .5) + (y + .5) * (y + .5);
                // A pixel belongs to the ring when its center lies between the two radii; forcing
                // false at x == outer closes any run still open at the row end, so each run of
                // filled pixels becomes one box.
                boolean filled = x < outer && r2 <= outer * outer && r2 >= inner * inner;
                if (filled && start == Integer.MIN_VALUE) start = x;
                if (!filled && start != Integer.MIN_VALUE) {
                    p.add(new PixelAssemblyMesh.Box(0, false, start / 16.0, y / 16.0, 0,
                            x / 16.0, (y + 1) / 16.0, 1 / 16.0));
                    start = Integer.MIN_VALUE;
                }
            }
        }
        return PixelAssemblyMesh.build(p);
    }
}

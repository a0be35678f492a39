/*
 * Builds the gate matrix outer ring once in a focus and a constraint variant, and outer(boolean)
 * returns one of them. Each variant combines annulus slabs on a quarter-block grid with sixteen
 * studs and eight pillars, all collected as boxes and turned into surfaces by PixelAssemblyMesh.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Pixel-box outer rings of the gate matrix, in constraint and focus variants.
 */
public final class GateMatrixMesh {
    private static final List<IndustrialMachineMesh.Surface> CONSTRAINT = build(false);
    private static final List<IndustrialMachineMesh.Surface> FOCUS = build(true);

    private GateMatrixMesh() {}
    public static List<IndustrialMachineMesh.Surface> outer(boolean focus) {
        return focus ? FOCUS : CONSTRAINT;
    }

    private static List<IndustrialMachineMesh.Surface> build(boolean focus) {
        ArrayList<PixelAssemblyMesh.Box> p = new ArrayList<>();
        if (focus) {
            // Focus: two armour slabs with a gap across z ±5/16, plus thin glowing rings of radius
            // 54/16 to 57/16 on the outer faces at z ±0.5 to ±0.5625.
            annulus(p, 44, false, 3.75, 3.25, -.5, -5.0 / 16.0);
            annulus(p, 44, false, 3.75, 3.25, 5.0 / 16.0, .5);
            annulus(p, 47, true, 57.0 / 16.0, 54.0 / 16.0, -.5625, -.5);
            annulus(p, 47, true, 57.0 / 16.0, 54.0 / 16.0, .5, .5625);
        } else {
            // Constraint: one armour slab through z ±5/16, with tile 7 rings on both faces.
            annulus(p, 44, false, 3.875, 3.25, -5.0 / 16.0, 5.0 / 16.0);
            annulus(p, 7, false, 3.75, 53.0 / 16.0, -.375, -5.0 / 16.0);
            annulus(p, 7, false, 3.75, 53.0 / 16.0, 5.0 / 16.0, .375);
        }
        // Sixteen glowing studs on both faces; every second position also gets a pillar
        // with glowing end caps. Positions are snapped to whole pixels.
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0;
            double r = 3.5;
            // Snapping puts stud centers on whole sixteenths; at i = 1, cos 22.5° times 3.5 is
            // about 3.234 and becomes 52/16 = 3.25, while the sine side, 1.339, becomes 21/16.
            double x = snap(Math.cos(a) * r), y = snap(Math.sin(a) * r);
            for (int side : new int[]{-1, 1}) {
                // Studs are 0.375 wide and 1/8 thick, sitting at z ±10/16 in focus and ±7/16 in
                // constraint.
                double z = side * (focus ? 10.0 / 16.0 : 7.0 / 16.0);
                box(p, focus ? 47 : 46, true, x-.1875, y-.1875, z-1/16.0, x+.1875, y+.1875, z+1/16.0);
            }
            if (i % 2 == 0) {
                // Pillars stand on even positions at radius 3.75 through z ±0.6875, with 1/8-thick
                // glowing caps centered at z ±0.75.
                double ox = snap(Math.cos(a) * 3.75), oy = snap(Math.sin(a) * 3.75);
                box(p, 44, false, ox-.25, oy-.25, -.6875, ox+.25, oy+.25, .6875);
                for (int side : new int[]{-1, 1}) {
                    box(p, focus ? 49 : 48, true, ox-.125, oy-.125,
                            side*.75-1/16.0, ox+.125, oy+.125, side*.75+1/16.0);
                }
            }
        }
        return PixelAssemblyMesh.build(p);
    }

    private static double snap(double v) { return Math.rint(v * 16.0) / 16.0; }

    private static void annulus(List<PixelAssemblyMesh.Box> p, int tile, boolean glow,
            double outer, double inner, double z0, double z1) {
        // n = ceil(outer × 4) cells of 0.25, so 15 for 3.75 and 16 for 3.875; runs of cells whose
        // centers fall between the radii become one box, and x < n closes a run open at the last
        // column.
        int n = (int) Math.ceil(outer * 4);
        for (int y = -n; y < n; y++) {
            int x0 = Integer.MIN_VALUE;
            for (int x = -n; x <= n; x++) {
                double r = Math.pow((x + .5) / 4.0, 2) + Math.pow((y + .5) / 4.0, 2);
                boolean keep = x < n && r <= outer * outer && r >= inner * inner;
                if (keep && x0 == Integer.MIN_VALUE) x0 = x;
                if (!keep && x0 != Integer.MIN_VALUE) {
                    box(p, tile, glow, x0 / 4.0, y / 4.0, z0, x / 4.0, (y + 1) / 4.0, z1);
                    x0 = Integer.MIN_VALUE;
                }
            }
        }
    }
    private static void box(List<PixelAssemblyMesh.Box> p, int t, boolean glow,
            double x0, double y0, double z0, double x1, double y1, double z1) {
        p.add(new PixelAssemblyMesh.Box(t, glow, x0, y0, z0, x1, y1, z1));
    }
}

/*
 * Describes the emitter reactor as labeled boxes in a fixed order: rings stacked along z, widest
 * at z 1.25 to 1.75 and narrowing toward the front, then a solid front disc with a center plate,
 * eight posts and four arm bars. pieces() exposes these with group labels numbered 01 to 05, and
 * surfaces() gives one mesh built from them by PixelAssemblyMesh.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

/** Voxel hull pieces of the emitter reactor, grouped by part. */
public final class EmitterReactorMesh {
    public record Piece(String group, int tile, boolean glow, double x0, double y0, double z0, double x1, double y1, double z1) {}
    /**
     * PIECES must be declared before SURFACES, because mesh() reads PIECES during static
     * initialization and would otherwise find it null.
     */
    private static final List<Piece> PIECES = build();
    private static final List<IndustrialMachineMesh.Surface> SURFACES = mesh();

    private EmitterReactorMesh() {}
    public static List<Piece> pieces() { return PIECES; }
    public static List<IndustrialMachineMesh.Surface> surfaces() { return SURFACES; }

    private static List<Piece> build() {
        ArrayList<Piece> p = new ArrayList<>();
        ring(p, "01 · 阶梯陶瓷外壳", 5, false, 1.75, 0.0, -2.375, -1.5);
        ring(p, "01 · 阶梯陶瓷外壳", 7, false, 1.875, 1.375, -2.125, -1.75);
        ring(p, "01 · 阶梯陶瓷外壳", 5, false, 2.0, 1.75, -1.5, 1.25);
        ring(p, "02 · 分段反应堆装甲", 7, false, 2.375, 1.5, 1.25, 1.625);
        ring(p, "02 · 分段反应堆装甲", 5, false, 2.375, 2.125, 1.625, 1.75);
        ring(p, "03 · 亮粉同心导光环", 41, true, 2.125, 1.9375, 1.75, 1.8125);
        ring(p, "02 · 分段反应堆装甲", 7, false, 1.9375, 1.5, 1.8125, 1.9375);
        ring(p, "02 · 分段反应堆装甲", 5, false, 1.75, 1.5, 1.9375, 2.125);
        ring(p, "03 · 亮粉同心导光环", 41, true, 1.5, 1.25, 2.125, 2.1875);
        ring(p, "02 · 分段反应堆装甲", 7, false, 1.25, 1.125, 2.1875, 2.3125);
        // An inner radius of 0 fills the whole disc.
        ring(p, "04 · 像素发光芯", 42, true, 1.125, 0.0, 2.5, 2.5625);
        ring(p, "03 · 亮粉同心导光环", 41, true, 1.125, 1.0, 2.5625, 2.625);
        add(p, "04 · 像素发光芯", 40, true, -0.3125, -0.3125, 2.5625, 0.3125, 0.3125, 2.6875);
        // Eight post positions at 45-degree steps around radius 2, given in sixteenths of a block;
        // each post is an armour box, a top cap, a thinner glowing strip inside it and a bottom
        // cap.
        for (int[] h : new int[][]{{0,32},{23,23},{32,0},{23,-23},{0,-32},{-23,-23},{-32,0},{-23,23}}) {
            double x = h[0] / 16.0, y = h[1] / 16.0;
            add(p, "02 · 分段反应堆装甲", 44, false, x-.25, y-.25, -1.375, x+.25, y+.25, 1.5);
            add(p, "05 · 散热槽与螺栓", 45, false, x-.1875, y-.1875, 1.5, x+.1875, y+.1875, 1.75);
            add(p, "03 · 亮粉同心导光环", 41, true, x-.125, y-.125, .125, x+.125, y+.125, 1.5625);
            add(p, "05 · 散热槽与螺栓", 34, false, x-.125, y-.125, -1.5625, x+.125, y+.125, -1.375);
        }
        // One bar per side on the X and Y axes, reaching from 1.6875 to 2.25 out, in the z slab
        // 1.8125 to 2.
        for (int s : new int[]{-1, 1}) {
            add(p, "05 · 散热槽与螺栓", 44, false, s < 0 ? -2.25 : 1.6875, -.125, 1.8125,
                    s < 0 ? -1.6875 : 2.25, .125, 2);
            add(p, "05 · 散热槽与螺栓", 44, false, -.125, s < 0 ? -2.25 : 1.6875,
                    1.8125, .125, s < 0 ? -1.6875 : 2.25, 2);
        }
        return List.copyOf(p);
    }

    private static void ring(List<Piece> p, String g, int tile, boolean glow,
            double outer, double inner, double z0, double z1) {
        double s = .25;
        // Rows run from -n to n-1 on a 0.25 grid, so an outer radius of 1.75 gives n = 7. Pixels
        // whose centers fall between the radii merge into one box per run, and the x < n test
        // closes a run still open at the last column.
        int n = (int) Math.ceil(outer / s);
        for (int y = -n; y < n; y++) {
            int x0 = Integer.MIN_VALUE;
            for (int x = -n; x <= n; x++) {
                double r2 = Math.pow((x + .5) * s, 2) + Math.pow((y + .5) * s, 2);
                boolean keep = x < n && r2 <= outer * outer && r2 >= inner * inner;
                if (keep && x0 == Integer.MIN_VALUE) x0 = x;
                if (!keep && x0 != Integer.MIN_VALUE) {
                    add(p, g, tile, glow, x0 * s, y * s, z0, x * s, (y + 1) * s, z1);
                    x0 = Integer.MIN_VALUE;
                }
            }
        }
    }
    private static void add(List<Piece> p, String g, int t, boolean glow,
            double x0, double y0, double z0, double x1, double y1, double z1) {
        p.add(new Piece(g, t, glow, x0, y0, z0, x1, y1, z1));
    }
    private static List<IndustrialMachineMesh.Surface> mesh() {
        return PixelAssemblyMesh.build(PIECES.stream().map(p ->
                new PixelAssemblyMesh.Box(p.tile, p.glow, p.x0, p.y0, p.z0, p.x1, p.y1, p.z1)).toList());
    }
}

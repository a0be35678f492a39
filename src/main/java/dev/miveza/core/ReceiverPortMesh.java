/*
 * Builds, once at class load, the armour frame and lens glass of a square receiver port modelled
 * facing +Z, then turns copies of both into six fixed orientations, one per axis and sign.
 * surfaces and glass map a direction through index onto the same slot order that armour and lenses
 * fill, so both builders must keep their axis-then-sign loop order. Each stored list is made with
 * List.copyOf and is shared by every caller.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

/** Square aperture frame and lens glass, one variant for every axis-aligned direction. */
public final class ReceiverPortMesh {
    private static final List<List<IndustrialMachineMesh.Surface>> ARMOUR = armour();
    private static final List<List<ReceiverShellMesh.Quad>> GLASS = lenses();

    private ReceiverPortMesh() {
    }

    public static List<IndustrialMachineMesh.Surface> surfaces(int axis, int sign) {
        return ARMOUR.get(index(axis, sign));
    }

    public static List<ReceiverShellMesh.Quad> glass(int axis, int sign) {
        return GLASS.get(index(axis, sign));
    }

    private static int index(int axis, int sign) {
        // Only axis 0, 1 or 2 and a sign of exactly -1 or +1 are accepted, since anything else
        // would land outside the six prepared variants.
        if (axis < 0 || axis > 2 || Math.abs(sign) != 1) {
            throw new IllegalArgumentException("aperture direction");
        }
        // Slots run -X, +X, -Y, +Y, -Z, +Z: for example axis 1 with sign -1 gives 2, and axis 2
        // with sign +1 gives 5.
        return axis * 2 + (sign > 0 ? 1 : 0);
    }

    private static List<List<IndustrialMachineMesh.Surface>> armour() {
        // Four boxes make a square frame between z 3.0625 and 3.3125: two full-height side rails
        // from x ±0.375 to ±0.5625, and two bars across the gap, leaving a 0.75 square opening
        // that the lens quad fills.
        var boxes = List.of(
                new PixelAssemblyMesh.Box(32, false, -.5625, -.5625, 3.0625, -.375, .5625, 3.3125),
                new PixelAssemblyMesh.Box(32, false, .375, -.5625, 3.0625, .5625, .5625, 3.3125),
                new PixelAssemblyMesh.Box(32, false, -.375, -.5625, 3.0625, .375, -.375, 3.3125),
                new PixelAssemblyMesh.Box(32, false, -.375, .375, 3.0625, .375, .5625, 3.3125)
        );
        var base = new ArrayList<>(PixelAssemblyMesh.build(boxes));
        // A thin seam on the front of each side rail.
        for (int side : new int[]{-1, 1}) {
            // Each seam is centred on its rail at x ±0.46875, is 1/32 wide, and stands from the
            // frame front at 3.3125 out to 3.328125.
            IndustrialMachineMesh.box(base, 35, side * .46875 - .015625, -.40625, 3.3125,
                    side * .46875 + .015625, .40625, 3.328125);
        }
        var variants = new ArrayList<List<IndustrialMachineMesh.Surface>>();
        for (int axis = 0; axis < 3; axis++) {
            for (int sign : new int[]{-1, 1}) {
                var result = new ArrayList<IndustrialMachineMesh.Surface>();
                for (var face : base) {
                    // Tile and glow are carried over unchanged, and only the geometry is turned.
                    result.add(new IndustrialMachineMesh.Surface(turn(face.quad(), axis, sign), face.tile(), face.glow()));
                }
                variants.add(List.copyOf(result));
            }
        }
        return List.copyOf(variants);
    }

    private static List<List<ReceiverShellMesh.Quad>> lenses() {
        // The lens sits at z 3.28125, just behind the frame front, with UV (0, 0) at its top left.
        var front = new ReceiverShellMesh.Quad(new ReceiverShellMesh.Vertex(-.375, -.375, 3.28125, 0, 0, 1, 0, 1),
                new ReceiverShellMesh.Vertex(.375, -.375, 3.28125, 0, 0, 1, 1, 1),
                new ReceiverShellMesh.Vertex(.375, .375, 3.28125, 0, 0, 1, 1, 0),
                new ReceiverShellMesh.Vertex(-.375, .375, 3.28125, 0, 0, 1, 0, 0));
        // Reversing the vertex order and negating the normals gives a face seen from inside, so
        // the lens shows from both sides.
        var back = new ReceiverShellMesh.Quad(reverse(front.d()), reverse(front.c()), reverse(front.b()), reverse(front.a()));
        var variants = new ArrayList<List<ReceiverShellMesh.Quad>>();
        for (int axis = 0; axis < 3; axis++) {
            for (int sign : new int[]{-1, 1}) {
                variants.add(List.of(turn(front, axis, sign), turn(back, axis, sign)));
            }
        }
        return List.copyOf(variants);
    }

    private static ReceiverShellMesh.Vertex reverse(ReceiverShellMesh.Vertex v) {
        return new ReceiverShellMesh.Vertex(v.x(), v.y(), v.z(), -v.nx(), -v.ny(), -v.nz(), v.u(), v.v());
    }

    private static ReceiverShellMesh.Quad turn(ReceiverShellMesh.Quad q, int axis, int sign) {
        return new ReceiverShellMesh.Quad(turn(q.a(), axis, sign), turn(q.b(), axis, sign),
                turn(q.c(), axis, sign), turn(q.d(), axis, sign));
    }

    // Reorients a vertex built facing +Z onto the requested axis and sign.
    private static ReceiverShellMesh.Vertex turn(ReceiverShellMesh.Vertex p, int axis, int sign) {
        // A negative sign negates x and z together, a half turn about Y, so +Z maps to -Z without
        // mirroring; normals get the same change so they stay matched to positions.
        double x = p.x() * sign;
        double y = p.y();
        double z = p.z() * sign;
        double nx = p.nx() * sign;
        double ny = p.ny();
        double nz = p.nz() * sign;
        return switch (axis) {
            // Both cases are proper rotations (a cyclic swap for X, and y with z exchanged and one
            // negated for Y), so face winding is kept; for example a lens point at z 3.28125 with
            // sign -1 ends at x -3.28125 on axis 0.
            case 0 -> new ReceiverShellMesh.Vertex(z, x, y, nz, nx, ny, p.u(), p.v());
            case 1 -> new ReceiverShellMesh.Vertex(x, z, -y, nx, nz, -ny, p.u(), p.v());
            default -> new ReceiverShellMesh.Vertex(x, y, z, nx, ny, nz, p.u(), p.v());
        };
    }
}

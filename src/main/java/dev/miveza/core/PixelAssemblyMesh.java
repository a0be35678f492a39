/*
 * Turns axis-aligned boxes in block units into merged textured quads. Corners snap to sixteenths
 * of a block, and the distinct values on each axis form an irregular grid whose cells take the
 * material of the last box covering them. For each axis and facing, exposed cells in every layer
 * are masked, and the mask is greedily merged into rectangles that become Surfaces.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Arbitrary rectilinear pieces whose corners lie on the Minecraft pixel grid.
 * Coincident coordinates are fused and exposed faces are greedily merged
 * into rectangles.
 */
public final class PixelAssemblyMesh {
    /**
     * Coordinates are in blocks; after snapping, each min must be below its max, and tile must be
     * in 0..63.
     */
    public record Box(int tile, boolean glow, double x0, double y0, double z0,
            double x1, double y1, double z1) {}

    private PixelAssemblyMesh() {}

    public static List<IndustrialMachineMesh.Surface> build(List<Box> boxes) {
        if (boxes.isEmpty()) return List.of();
        int[][] grid = new int[3][];
        for (int axis = 0; axis < 3; axis++) {
            TreeSet<Integer> values = new TreeSet<>();
            for (Box box : boxes) {
                values.add(pixel(min(box, axis)));
                values.add(pixel(max(box, axis)));
            }
            // Boxes spanning x 0..1 and 0.5..1 give {0, 8, 16}, which is two cells along x.
            grid[axis] = values.stream().mapToInt(Integer::intValue).toArray();
        }
        int[] size = {grid[0].length - 1, grid[1].length - 1, grid[2].length - 1};
        // The product is a long so the budget check runs before an int overflow could size the
        // array.
        long count = (long) size[0] * size[1] * size[2];
        if (count > 4_000_000L) throw new IllegalArgumentException(
                "Armour mesh exceeds fixed cell budget");
        // Cell code 0 is empty, otherwise 1 + tile * 2 + glow, so tile 3 with glow is 8. Later
        // boxes overwrite earlier ones where they overlap.
        int[] materials = new int[(int) count];
        for (Box box : boxes) {
            if (box.tile() < 0 || box.tile() >= 64)
                throw new IllegalArgumentException("Atlas tile");
            int[] a = new int[3];
            int[] b = new int[3];
            for (int axis = 0; axis < 3; axis++) {
                // Every snapped value is in the grid, so binarySearch returns its exact index.
                a[axis] = Arrays.binarySearch(grid[axis], pixel(min(box, axis)));
                b[axis] = Arrays.binarySearch(grid[axis], pixel(max(box, axis)));
                if (a[axis] >= b[axis]) throw new IllegalArgumentException("Empty armour box");
            }
            int material = 1 + box.tile() * 2 + (box.glow() ? 1 : 0);
            for (int x = a[0]; x < b[0]; x++) for (int y = a[1]; y < b[1]; y++) {
                for (int z = a[2]; z < b[2]; z++) materials[index(x, y, z, size)] = material;
            }
        }
        ArrayList<IndustrialMachineMesh.Surface> surfaces = new ArrayList<>();
        // u and v are the other two axes in cyclic order, so each mask is a size[u] by size[v]
        // slice of one layer.
        for (int axis = 0; axis < 3; axis++) for (int side : new int[] {-1, 1}) {
            int u = (axis + 1) % 3;
            int v = (axis + 2) % 3;
            for (int layer = 0; layer < size[axis]; layer++) {
                int[] mask = new int[size[u] * size[v]];
                int[] position = new int[3];
                position[axis] = layer;
                for (int mv = 0; mv < size[v]; mv++) for (int mu = 0; mu < size[u]; mu++) {
                    position[u] = mu;
                    position[v] = mv;
                    int material = materials[index(position[0], position[1], position[2], size)];
                    int neighbour = layer + side;
                    // Only an empty or off-grid neighbour exposes a face; touching cells of
                    // different materials emit nothing between them.
                    boolean open = neighbour < 0 || neighbour >= size[axis];
                    if (!open) {
                        position[axis] = neighbour;
                        open = materials[index(position[0], position[1], position[2], size)] == 0;
                        position[axis] = layer;
                    }
                    if (material != 0 && open) mask[mv * size[u] + mu] = material;
                }
                for (int mv = 0; mv < size[v]; mv++) for (int mu = 0; mu < size[u]; mu++) {
                    int material = mask[mv * size[u] + mu];
                    if (material == 0) continue;
                    int width = 1;
                    int height = 1;
                    while (mu + width < size[u] && mask[mv * size[u] + mu + width] == material) width++;
                    expand:
                    while (mv + height < size[v]) {
                        for (int x = 0; x < width; x++) {
                            if (mask[(mv + height) * size[u] + mu + x] != material) break expand;
                        }
                        height++;
                    }
                    for (int y = 0; y < height; y++) Arrays.fill(mask, (mv + y) * size[u] + mu,
                            (mv + y) * size[u] + mu + width, 0);
                    // Positive faces lie on the far plane of the layer and negative ones on the
                    // near plane; each rectangle maps the full 0..1 texture range.
                    var start = vertex(grid, axis, u, v, layer + (side > 0 ? 1 : 0), mu, mv, side, 0, 1);
                    var startV = vertex(grid, axis, u, v, layer + (side > 0 ? 1 : 0), mu + width, mv, side, 1, 1);
                    var end = vertex(grid, axis, u, v, layer + (side > 0 ? 1 : 0), mu + width, mv + height, side, 1, 0);
                    var endU = vertex(grid, axis, u, v, layer + (side > 0 ? 1 : 0), mu, mv + height, side, 0, 0);
                    // Reversed vertex order flips the winding for the negative side; tile and glow
                    // are decoded back from the cell code.
                    surfaces.add(new IndustrialMachineMesh.Surface(side > 0
                            ? new ReceiverShellMesh.Quad(start, startV, end, endU)
                            : new ReceiverShellMesh.Quad(endU, end, startV, start),
                            (material - 1) / 2, ((material - 1) % 2) != 0));
                }
            }
        }
        return List.copyOf(surfaces);
    }

    private static ReceiverShellMesh.Vertex vertex(int[][] grid, int axis, int u,
            int v, int normalResult, int mu, int mv, int side, double tu, double tv) {
        double[] p = new double[3];
        double[] n = new double[3];
        // Dividing by 16 turns grid pixels back into blocks; the normal points along the axis with
        // the face's sign.
        p[axis] = grid[axis][normalResult] / 16.0;
        p[u] = grid[u][mu] / 16.0;
        p[v] = grid[v][mv] / 16.0;
        n[axis] = side;
        return new ReceiverShellMesh.Vertex(p[0], p[1], p[2], n[0], n[1], n[2], tu, tv);
    }

    private static int index(int x, int y, int z, int[] size) {
        return (x * size[1] + y) * size[2] + z;
    }

    private static int pixel(double coordinate) {
        // Accepts values within 32 blocks that lie within 1e-7 of a sixteenth; 0.5 becomes pixel
        // 8.
        if (!Double.isFinite(coordinate) || Math.abs(coordinate) > 32
                || Math.abs(coordinate * 16 - Math.rint(coordinate * 16)) > 1.0e-7)
            throw new IllegalArgumentException("Armour coordinates must use the pixel grid");
        return (int) Math.rint(coordinate * 16);
    }

    private static double min(Box b, int axis) {
        return axis == 0 ? b.x0 : axis == 1 ? b.y0 : b.z0;
    }

    private static double max(Box b, int axis) {
        return axis == 0 ? b.x1 : axis == 1 ? b.y1 : b.z1;
    }
}

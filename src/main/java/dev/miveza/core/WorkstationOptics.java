/*
 * Holds the four emitter rays as a fixed list built once at class load. Each ray starts at a node
 * (±1.125, ±1.125, 1.84375) and ends at the shared focus (0, -1.92, 0), and rays() returns that
 * same unmodifiable list.
 */
package dev.miveza.core;

import java.util.ArrayList;
import java.util.List;

public final class WorkstationOptics {
    public record Point(double x, double y, double z) {}
    public record Ray(Point start, Point end) {}

    private static final List<Ray> RAYS = build();

    private WorkstationOptics() {}

    public static List<Ray> rays() {
        return RAYS;
    }

    private static List<Ray> build() {
        ArrayList<Ray> result = new ArrayList<>();
        Point focus = new Point(0.0, -1.92, 0.0);
        // One ray from each of the four emitter nodes to the shared focus.
        for (int sx : new int[]{-1,1}) for (int sy : new int[]{-1,1}) {
            result.add(new Ray(new Point(sx * 1.125, sy * 1.125, 1.84375), focus));
        }
        return List.copyOf(result);
    }
}

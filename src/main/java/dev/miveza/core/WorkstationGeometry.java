/*
 * Classifies each cell of a 7×7×7 workstation grid (0 to 6 on every axis) as controller, receiver,
 * frame, glass or air, and throws IllegalArgumentException for any cell outside it.
 */
package dev.miveza.core;

public final class WorkstationGeometry {
    public enum Part { CONTROLLER, FRAME, GLASS, RECEIVER, AIR }

    private WorkstationGeometry() {}

    public static Part part(int x, int y, int z) {
        if (x < 0 || x > 6 || y < 0 || y > 6 || z < 0 || z > 6) throw new IllegalArgumentException("outside workstation");
        if (x == 3 && y == 0 && z == 0) return Part.CONTROLLER;
        if (x == 3 && y == 3 && z == 6) return Part.RECEIVER;
        // Floor, roof and back wall are solid frame.
        if (y == 0 || y == 6 || z == 6) return Part.FRAME;
        // Since z == 6 has already returned, only z == 0 counts here: (0, 3, 0) scores 2 and is
        // frame, (0, 3, 2) scores 1 and is glass.
        int boundaryCoordinates = (x == 0 || x == 6 ? 1 : 0) + (z == 0 || z == 6 ? 1 : 0);
        return boundaryCoordinates >= 2 ? Part.FRAME : (boundaryCoordinates == 1 ? Part.GLASS : Part.AIR);
    }
}

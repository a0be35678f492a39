/*
 * Derives coil size and placement from a structure size that the constructor limits to 3..7.
 */
package dev.miveza.core;

/** Coil placement inside a simulation structure of the given size. */
public record SimulationInteriorLayout(int size) {
    public SimulationInteriorLayout {
        if (size < 3 || size > 7) {
            throw new IllegalArgumentException("simulation size");
        }
    }

    public float coilScale() {
        // (size - 2) × 0.18 is clamped to 0.2..0.55: size 3 gives 0.2, size 4 gives 0.36, and
        // sizes 6 and 7 give 0.55.
        return Math.min(0.55F, Math.max(0.2F, (size - 2) * 0.18F));
    }

    public float coilLow() {
        return 1.05F;
    }

    public float coilHigh() {
        return size - 1.05F - coilScale();
    }

    public float coilY() {
        return size - 1.15F;
    }
}

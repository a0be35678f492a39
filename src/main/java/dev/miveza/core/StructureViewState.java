package dev.miveza.core;

/** Camera and layer state for the structure preview. */
public final class StructureViewState {
    private double yaw = 135;
    private double pitch = 25;
    private double scale = 1;
    private int layerIndex = -1;

    public double yaw() { return yaw; }
    public double pitch() { return pitch; }
    public double scale() { return scale; }
    /** -1 is the all-layer sentinel; otherwise this is a zero-based visible layer. */
    public int layerIndex() { return layerIndex; }

    public void rotate(double dx, double dy) {
        if (Double.isFinite(dx) && Double.isFinite(dy)) {
            // Java's % keeps the sign of the dividend, so yaw stays within (-360, 360) and can be
            // negative.
            yaw = (yaw + dx * 0.7) % 360;
            pitch = Math.clamp(pitch + dy * 0.7, -85, 85);
        }
    }

    public void zoom(double steps) {
        if (Double.isFinite(steps)) {
            // steps is clamped before the power so extreme input cannot overflow scale; each step
            // scales by 12%.
            scale *= Math.pow(1.12, Math.clamp(steps, -100, 100));
            scale = Math.clamp(scale, 0.5, 2.5);
        }
    }

    /** Cycles through the layers, passing the all-layer sentinel between the last and the first. */
    public void stepLayer(int delta, int height) {
        if (height < 1) {
            throw new IllegalArgumentException("height");
        }
        // Shifting by one makes the sentinel slot 0 of a cycle of height + 1. With height 3, going
        // forward from -1 gives 0, and going forward from 2 wraps back to -1.
        layerIndex = Math.floorMod(layerIndex + 1 + delta, height + 1) - 1;
    }

    public boolean visible(int y, int minY) {
        // y is compared relative to minY.
        return layerIndex < 0 || y - minY == layerIndex;
    }

    public void allLayers() {
        layerIndex = -1;
    }

    public void reset() {
        yaw = 135;
        pitch = 25;
        scale = 1;
        layerIndex = -1;
    }
}

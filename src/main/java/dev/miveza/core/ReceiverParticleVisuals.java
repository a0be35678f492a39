/*
 * Computes how many orbiting dots to draw for a stored amount, and where each dot sits at a game
 * time.
 */
package dev.miveza.core;

/** Deterministic visual model for an active solid-conversion interface. */
public final class ReceiverParticleVisuals {
    public static final int MAX_DOTS = 96;

    public record Point(double x, double y, double z) {}

    private ReceiverParticleVisuals() {}

    public static int count(long stored, long capacity) {
        if (stored <= 0) return 0;
        if (capacity <= 0) return 1;
        double fill = Math.min(1, stored / (double) capacity);
        // A quarter-full store gives ceil(96 * sqrt(0.25)) = 48 dots, and any positive amount
        // gives at least 1.
        return Math.max(1, Math.min(MAX_DOTS, (int) Math.ceil(MAX_DOTS * Math.sqrt(fill))));
    }

    /** A shell-following orbit offset for one dot. */
    public static Point position(int index, double gameTime) {
        // floorMod keeps negative indices in 0..3; each layer has its own speed, radius and tilt.
        int layer = Math.floorMod(index, 4);
        double speed = 0.025 + layer * 0.004;
        // Wrapping time to one orbit period keeps the angle small; non-finite time uses 0.
        double safeTime = Double.isFinite(gameTime)
                ? gameTime % (Math.PI * 2 / speed) : 0;
        double seed = safeTime * speed + index * 2.399963229728653;
        double radius = 1.58 + layer * 0.19;
        double x = Math.cos(seed) * radius;
        double z = Math.sin(seed) * radius;
        double tilt = -0.65 + layer * 0.43;
        double y = z * Math.sin(tilt);
        z *= Math.cos(tilt);
        double angle = layer * 0.7;
        return new Point(x * Math.cos(angle) - z * Math.sin(angle),
                y, x * Math.sin(angle) + z * Math.cos(angle));
    }
}

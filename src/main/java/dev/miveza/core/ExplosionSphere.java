/*
 * Tests whether an offset lies inside an explosion sphere of a whole-block radius; radii outside 0
 * to HARD_RADIUS_LIMIT throw.
 */
package dev.miveza.core;

public final class ExplosionSphere {
    public static final int MAX_RADIUS_BLOCKS = 12;
    /** Largest radius accepted by {@link #contains}. */
    public static final int HARD_RADIUS_LIMIT = 64;

    private ExplosionSphere() {}

    public static boolean contains(int radiusBlocks, double dx, double dy, double dz) {
        if (radiusBlocks < 0 || radiusBlocks > HARD_RADIUS_LIMIT) {
            throw new IllegalArgumentException(
                    "explosion radius must be between 0 and " + HARD_RADIUS_LIMIT + " blocks");
        }
        // Inclusive: with radius 12 the offset (12, 0, 0) counts, and radius 0 accepts only a zero
        // offset.
        return dx * dx + dy * dy + dz * dz
                <= (double) radiusBlocks * (double) radiusBlocks;
    }
}

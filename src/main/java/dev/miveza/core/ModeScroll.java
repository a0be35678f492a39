/*
 * Turns fractional scroll deltas into whole mode steps, carrying the leftover fraction between
 * calls made no more than 20 ticks apart.
 */
package dev.miveza.core;

public final class ModeScroll {
    private double remainder;
    private long lastTick = Long.MIN_VALUE;

    public int scroll(double delta, long tick) {
        if (!Double.isFinite(delta) || delta == 0.0D) {
            return 0;
        }
        // A first call, a tick going backwards or a gap over 20 ticks discards the carried
        // fraction.
        if (lastTick == Long.MIN_VALUE || tick < lastTick || tick - lastTick > 20L) {
            remainder = 0.0D;
        }
        lastTick = tick;
        remainder += Math.clamp(delta, -8.0D, 8.0D);
        // The cast truncates toward zero and % keeps the sign: deltas of 0.6 and 0.6 give 0 and
        // then 1 with 0.2 left, and -1.5 gives -1 with -0.5 left.
        int steps = (int) remainder;
        remainder %= 1.0D;
        return steps;
    }

    public void reset() {
        remainder = 0.0D;
        lastTick = Long.MIN_VALUE;
    }
}

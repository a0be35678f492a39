/*
 * Times one core collapse from tick inputs and maps its age to sizes: accept opens or extends a
 * cycle, restore reloads saved ticks, and stop resets both ticks to -1, meaning no cycle.
 */
package dev.miveza.core;

/** Tracks the start tick and latest input tick of one core collapse. */
public final class CoreCollapseCycle {
    public static final int DURATION = 40;
    public static final int INPUT_GRACE = 20;
    private long startTick = -1L;
    private long lastInputTick = -1L;

    public long startTick() { return startTick; }
    public long lastInputTick() { return lastInputTick; }
    public void stop() { startTick = lastInputTick = -1L; }

    public boolean accept(long tick) {
        if (tick < 0) return false;
        // A new cycle begins on the first input, on a tick earlier than the last, or after a gap
        // above INPUT_GRACE; with the last input at 100, tick 120 extends the cycle and tick 121
        // restarts it.
        boolean begin = lastInputTick < 0 || tick < lastInputTick || tick - lastInputTick > INPUT_GRACE;
        if (begin) startTick = tick;
        lastInputTick = tick;
        return begin;
    }

    public void restore(long start, long last) {
        if (start < 0 || last < start) { stop(); return; }
        startTick = start;
        lastInputTick = last;
    }

    /**
     * Eases from 1.5 down to 0.18 at age 18, holds until 22, then grows to 1.125 at age 40 and
     * stays there; non-finite or non-positive ages give 1.5.
     */
    public static double radius(double age) {
        if (!Double.isFinite(age) || age <= 0) return 1.5;
        if (age < 18) return 1.5 - 1.32 * smooth(age / 18.0);
        if (age < 22) return 0.18;
        return 0.18 + 1.05 * 0.9 * smooth(Math.min(1.0, (age - 22) / 18.0));
    }

    public static double modelScale(double age) {
        return radius(age) / 0.35;
    }

    public static double halo(double age) {
        return Double.isFinite(age) ? smooth(Math.clamp((age - 22.0) / 18.0, 0.0, 1.0)) : 0.0;
    }

    private static double smooth(double x) {
        return x * x * (3 - 2 * x);
    }
}

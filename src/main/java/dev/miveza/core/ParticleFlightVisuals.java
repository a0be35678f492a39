/*
 * Decides how many particles of a launched batch to draw, and how far along their eight-tick
 * flight they are, from a launch tick and the game time. Clock must run beginFrame before its
 * visibleCount each frame. That call cancels launches that left the active set or that predate a
 * backwards jump in time, and cancelled launches draw nothing.
 */
package dev.miveza.core;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Count and progress for one emitted particle batch. The whole
 * deterministic count leaves together.
 */
public final class ParticleFlightVisuals {
    public static final int DURATION = 8;
    public static final int MAX_BATCH = 1954;

    private ParticleFlightVisuals() {}

    /** Validates one cached exact count and its immutable launch time. */
    public static int visibleCount(long particleBatchSize, long launched,
            double gameTime) {
        // The launch bound keeps launched + DURATION from overflowing.
        if (particleBatchSize <= 0 || particleBatchSize > MAX_BATCH
                || launched < 0 || launched > Long.MAX_VALUE - DURATION
                || !Double.isFinite(gameTime)) return 0;
        // Visible for gameTime in [launched, launched + 8): launch 100 shows at 107.5 and not at
        // 108.
        return gameTime < launched || gameTime >= launched + DURATION
                ? 0 : (int) particleBatchSize;
    }

    /** Clamped eight-tick progress; backwards time starts at the launcher. */
    public static double progress(long launched, double gameTime) {
        if (launched < 0 || !Double.isFinite(gameTime) || gameTime < launched) return 0;
        return Math.clamp((gameTime - launched) / DURATION, 0.0, 1.0);
    }

    /** Allocation budget, backwards-time state, and cancellation of vanished launches. */
    public static final class Clock {
        private static final int MAX_FLIGHTS = 128;
        /**
         * Maps each launch tick to its cancelled flag, in insertion order so trimming drops the
         * oldest.
         */
        private final Map<Long, Boolean> flights = new LinkedHashMap<>();
        private double previousTime = Double.NaN;

        /** Reconciles the exact derived launch set before rendering segments. */
        public void beginFrame(double gameTime, long[] activeLaunches) {
            if (activeLaunches.length > MAX_FLIGHTS)
                throw new IllegalArgumentException(
                        "particle flight snapshot exceeds segment budget");
            boolean rewound = Double.isFinite(previousTime) && Double.isFinite(gameTime)
                    && gameTime < previousTime;
            var active = new HashSet<Long>();
            for (long launch : activeLaunches) if (launch >= 0
                    && launch <= Long.MAX_VALUE - DURATION) active.add(launch);
            for (var entry : flights.entrySet()) {
                // A rewind cancels every known launch, even one still active.
                if (rewound || !active.contains(entry.getKey())) entry.setValue(true);
            }
            for (long launch : activeLaunches) if (active.contains(launch)) {
                // putIfAbsent keeps an existing flag, so a cancelled launch stays cancelled if it
                // reappears.
                flights.putIfAbsent(launch, false);
            }
            while (flights.size() > MAX_FLIGHTS) flights.remove(flights.keySet().iterator().next());
            if (Double.isFinite(gameTime)) previousTime = gameTime;
        }

        public int visibleCount(long particleBatchSize, long launched, double gameTime) {
            // A launch never passed to beginFrame is absent from the map and falls through to the
            // timing check.
            return Boolean.TRUE.equals(flights.get(launched))
                    ? 0 : ParticleFlightVisuals.visibleCount(
                    particleBatchSize, launched, gameTime);
        }
    }
}

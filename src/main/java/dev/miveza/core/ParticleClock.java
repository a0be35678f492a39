/*
 * Steps a conversion generator one tick at a time, consuming an item only when its fuel timer is
 * empty. A tick then either counts down a fixed particle interval or adds input energy to a credit
 * and pays out whole processing units. The counters live in the instance; state() snapshots them
 * and restore() reloads values within the same bounds.
 */
package dev.miveza.core;

import java.util.Objects;

/** Deterministic stock fuel timer and particle generator for receiver conversion. */
public final class ParticleClock {
    public static final int MAX_DURATION = 1_000_000;
    public static final long PROCESSING_UNIT = 10_240_000_000_000L;

    /**
     * A zero inputEnergyPerBatch selects interval mode in advance; a positive one selects budget
     * mode, where particleIntervalTicks is validated but not read.
     */
    public record Fuel(
            int consumableDurationTicks,
            int particleIntervalTicks,
            long energyPerParticle,
            long inputEnergyPerBatch) {
        public Fuel(int duration, int interval, long energy) {
            this(duration, interval, energy, 0L);
        }

        public Fuel {
            // The input cap keeps processingCredit + inputEnergyPerBatch far below Long.MAX_VALUE,
            // since credit always stays below PROCESSING_UNIT.
            if (consumableDurationTicks < 1 || consumableDurationTicks > MAX_DURATION
                    || particleIntervalTicks < 1 || particleIntervalTicks > consumableDurationTicks
                    || energyPerParticle < 1 || inputEnergyPerBatch < 0
                    || inputEnergyPerBatch > 1_000_000_000_000_000L)
                throw new IllegalArgumentException("invalid conversion fuel");
        }
    }

    /** Generator phase. */
    public record State(int fuelRemaining, int particleRemaining, long processingCredit) {
        public State(int fuel, int particle) {
            this(fuel, particle, 0L);
        }
    }

    public record Result(boolean consumedItem, long particlesUsed, long producedFe) {}

    private static final Result PAUSED = new Result(false, 0L, 0L);

    private int fuelRemaining;
    private int particleRemaining;
    private long processingCredit;

    public State state() {
        return new State(fuelRemaining, particleRemaining, processingCredit);
    }

    /** Restores exact fuel and one-tick particle counters. */
    public void restore(int fuelRemaining, int particleRemaining) {
        restore(fuelRemaining, particleRemaining, 0L);
    }

    /** Restores every generator counter, including the processing credit. */
    public void restore(int fuelRemaining, int particleRemaining, long processingCredit) {
        // The credit must be below one PROCESSING_UNIT, the bound advance keeps with its modulo.
        if (fuelRemaining < 0 || fuelRemaining > MAX_DURATION || particleRemaining < 0
                || particleRemaining > MAX_DURATION
                || processingCredit < 0 || processingCredit >= PROCESSING_UNIT)
            throw new IllegalArgumentException("invalid conversion clock state");
        this.fuelRemaining = fuelRemaining;
        this.particleRemaining = particleRemaining;
        this.processingCredit = processingCredit;
    }

    /**
     * Advances at most one tick. A new item is consumed only when the current
     * timer is empty and the exact particle and FE demand can be satisfied.
     */
    public Result advance(Fuel fuel, boolean availableItem, long particlesWanted,
            long feCapacity) {
        Objects.requireNonNull(fuel, "fuel");
        LaserMath.nonnegative(particlesWanted);
        LaserMath.nonnegative(feCapacity);
        // Nothing changes when no particle is wanted, when feCapacity cannot hold one particle, or
        // when the timer is empty and no item is offered.
        if (particlesWanted == 0 || feCapacity < fuel.energyPerParticle()
                || (fuelRemaining == 0 && !availableItem)) return PAUSED;
        // Only the first tick of a new item can consume it.
        boolean consumed = fuelRemaining == 0;
        if (fuel.inputEnergyPerBatch() > 0) {
            if (consumed) fuelRemaining = fuel.consumableDurationTicks();
            // With an input of a quarter PROCESSING_UNIT and zero credit, ticks one to three
            // produce nothing and tick four produces one particle.
            long credit = processingCredit + fuel.inputEnergyPerBatch();
            long produced = Math.min(credit / PROCESSING_UNIT, Math.min(
                    particlesWanted, feCapacity / fuel.energyPerParticle()));
            processingCredit = credit % PROCESSING_UNIT;
            fuelRemaining--;
            // Ceiling division gives the ticks until credit reaches the next whole unit: a
            // quarter-unit input from zero credit gives (UNIT - 1) / input + 1 = 4. Clamping to
            // MAX_DURATION keeps the int cast exact.
            long nextBatch = (PROCESSING_UNIT - processingCredit - 1)
                    / fuel.inputEnergyPerBatch() + 1;
            particleRemaining = (int) Math.min(MAX_DURATION, nextBatch);
            return new Result(consumed, produced, produced * fuel.energyPerParticle());
        }
        // A zero particle counter on a running item, as after restore or a budget-mode tick,
        // restarts the interval.
        if (consumed) {
            fuelRemaining = fuel.consumableDurationTicks();
            particleRemaining = fuel.particleIntervalTicks();
        } else if (particleRemaining == 0) {
            particleRemaining = fuel.particleIntervalTicks();
        }
        fuelRemaining--;
        particleRemaining--;
        // With interval 3, a new item sets 3 and the counter reads 2, 1, 0, so the third tick
        // emits one particle and reloads 3.
        if (particleRemaining != 0) return new Result(consumed, 0, 0);
        particleRemaining = fuel.particleIntervalTicks();
        return new Result(consumed, 1, fuel.energyPerParticle());
    }
}

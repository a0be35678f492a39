/*
 * Defines cancellable events raised at a machine before a laser modifier applies, before a core
 * emits, before particles convert to energy, and before an explosion. Constructors run the same
 * range checks as the setters, and setters check before they assign, so a rejected value throws
 * IllegalArgumentException and keeps the old amount. Three of the four events store their starting
 * amounts as ceilings that listeners can lower but not exceed.
 */
package dev.miveza.api;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Cancellable optical hooks with range-checked mutable amounts.
 */
public final class LaserEvents {
    private LaserEvents() {
    }

    /**
     * The position is stored as an immutable copy, so a mutable position passed in cannot shift
     * afterward.
     */
    public abstract static class AtMachine extends Event implements ICancellableEvent {
        public final ServerLevel level;
        public final BlockPos position;

        protected AtMachine(ServerLevel level, BlockPos position) {
            this.level = Objects.requireNonNull(level);
            this.position = Objects.requireNonNull(position).immutable();
        }
    }

    /**
     * Input energy is fixed, while output energy (0 to 1000000000000000) and range (0 to 64) may
     * be set anywhere in range, above or below their starting values.
     */
    public static final class BeforeModifier extends AtMachine {
        public final ResourceLocation modifierId;
        public final long inputEnergy;
        private long outputEnergy;
        private int range;

        public BeforeModifier(ServerLevel level, BlockPos position, ResourceLocation modifierId, long inputEnergy, long outputEnergy, int range) {
            super(level, position);
            this.modifierId = Objects.requireNonNull(modifierId);
            bounded(inputEnergy, 1000000000000000L);
            this.inputEnergy = inputEnergy;
            setOutputEnergy(outputEnergy);
            setRange(range);
        }

        public long outputEnergy() {
            return outputEnergy;
        }

        public void setOutputEnergy(long value) {
            bounded(value, 1000000000000000L);
            outputEnergy = value;
        }

        public int range() {
            return range;
        }

        public void setRange(int value) {
            bounded(value, 64L);
            range = value;
        }
    }

    /** Particles and remainder may only be lowered from the values the event was created with. */
    public static final class BeforeCoreEmission extends AtMachine {
        public final long energy;
        private final long maximumParticles;
        private final long maximumRemainder;
        private long particles;
        private long remainder;

        public BeforeCoreEmission(ServerLevel level, BlockPos position, long energy, long particles, long remainder) {
            super(level, position);
            bounded(energy, 1000000000000000L);
            // Starting amounts must pass fixed caps, then they become the ceilings that the
            // setters check against.
            bounded(particles, 1954L);
            bounded(remainder, 511999999999L);
            this.energy = energy;
            this.particles = particles;
            this.maximumParticles = particles;
            this.remainder = remainder;
            this.maximumRemainder = remainder;
        }

        public long particles() {
            return particles;
        }

        public void setParticles(long value) {
            bounded(value, maximumParticles);
            particles = value;
        }

        public long remainder() {
            return remainder;
        }

        public void setRemainder(long value) {
            bounded(value, maximumRemainder);
            remainder = value;
        }
    }

    public static final class BeforeParticleConversion extends AtMachine {
        public final ResourceLocation recipeId;
        private final long maximumParticles;
        private final long maximumEnergy;
        private long particles;
        private long energy;

        public BeforeParticleConversion(ServerLevel level, BlockPos position, ResourceLocation recipeId, long particles, long energy) {
            super(level, position);
            this.recipeId = Objects.requireNonNull(recipeId);
            bounded(particles, 125000L);
            bounded(energy, 1024000000000000000L);
            // Energy without particles is refused here and again in setEnergy.
            if (particles == 0 && energy > 0) {
                throw new IllegalArgumentException("conversion requires particles");
            }
            this.particles = particles;
            this.maximumParticles = particles;
            this.energy = energy;
            this.maximumEnergy = energy;
        }

        public long particles() {
            return particles;
        }

        public void setParticles(long value) {
            bounded(value, maximumParticles);
            particles = value;
            // Lowering particles clips energy to the new limit, and raising particles later does
            // not restore it. With 10 energy and 4 particles, setting 3 clips energy to 7, and
            // setting 0 clips it to 0.
            energy = Math.min(energy, proportionalEnergyLimit());
        }

        public long energy() {
            return energy;
        }

        public void setEnergy(long value) {
            // The ceiling follows the current particle count, so with all original particles
            // restored, energy may go back up to its original value.
            bounded(value, proportionalEnergyLimit());
            if (particles == 0 && value > 0) {
                throw new IllegalArgumentException("conversion requires particles");
            }
            energy = value;
        }

        /** Original energy scaled by the current share of particles, computed without overflow. */
        private long proportionalEnergyLimit() {
            if (maximumParticles == 0) {
                return 0;
            }
            // Quotient and remainder parts avoid multiplying the full energy by particles. For
            // energy 10, 4 maximum particles and 3 current, 2*3 + (2*3)/4 = 7, the floor of 30/4.
            return maximumEnergy / maximumParticles * particles + (maximumEnergy % maximumParticles * particles) / maximumParticles;
        }
    }

    public static final class BeforeExplosion extends AtMachine {
        public final String cause;
        public final BlockPos center;
        private int radiusBlocks;
        private final int maximumRadius;

        /**
         * In the chunk form, the ceiling is fixed at 12 blocks, the center is the event position,
         * and a chunk radius of 0 or 1 maps to 0 or 12 blocks.
         */
        @Deprecated
        public BeforeExplosion(ServerLevel level, BlockPos position, String cause, int radiusChunks) {
            super(level, position);
            this.cause = Objects.requireNonNull(cause);
            this.center = position.immutable();
            this.maximumRadius = 12;
            setRadiusChunks(radiusChunks);
        }

        public BeforeExplosion(ServerLevel level, BlockPos position, BlockPos center, String cause, int radiusBlocks) {
            super(level, position);
            this.cause = Objects.requireNonNull(cause);
            this.center = Objects.requireNonNull(center).immutable();
            // The radius is checked before it becomes the ceiling, so the cap is at most 64 and
            // can only shrink.
            bounded(radiusBlocks, 64L);
            this.maximumRadius = radiusBlocks;
            setRadiusBlocks(radiusBlocks);
        }

        public int radiusBlocks() {
            return radiusBlocks;
        }

        public void setRadiusBlocks(int value) {
            bounded(value, maximumRadius);
            radiusBlocks = value;
        }

        @Deprecated
        public int radiusChunks() {
            // Any nonzero block radius reads as 1, so 5 blocks reports 1 chunk.
            return radiusBlocks == 0 ? 0 : 1;
        }

        @Deprecated
        public void setRadiusChunks(int value) {
            bounded(value, 1);
            // The min keeps the chunk setter under the block ceiling. On an event built with 8
            // blocks, setting 1 chunk gives 8.
            radiusBlocks = value == 0 ? 0 : Math.min(12, maximumRadius);
        }
    }

    /**
     * The bounds are inclusive, so a maximum of 0 lets only 0 pass.
     */
    private static void bounded(long value, long maximum) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("laser event amount out of range");
        }
    }
}

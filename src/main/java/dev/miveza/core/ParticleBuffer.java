/*
 * Particle store with the same operating and hard capacity rules as LongEnergyBuffer, but
 * receive() is all or nothing: an amount either fits entirely or is refused with nothing changed.
 * consume() takes at most what is stored.
 */
package dev.miveza.core;

public final class ParticleBuffer {
    private long capacity;
    private final long hardCapacity;
    private long stored;

    public ParticleBuffer(long capacity) {
        this(capacity, capacity);
    }

    public ParticleBuffer(long capacity, long hardCapacity) {
        LaserMath.nonnegative(capacity);
        LaserMath.nonnegative(hardCapacity);
        if (capacity > hardCapacity) {
            throw new IllegalArgumentException("operating capacity exceeds hard limit");
        }
        this.capacity = capacity;
        this.hardCapacity = hardCapacity;
    }

    public void setCapacity(long value) {
        LaserMath.nonnegative(value);
        capacity = Math.min(value, hardCapacity);
    }

    public void restore(long value, long previousCapacity) {
        LaserMath.nonnegative(value);
        // Bounded by the previous and hard capacities, not the current one, so stored may exceed
        // capacity afterwards; load() bounds by the current capacity.
        stored = Math.min(value, Math.min(hardCapacity, Math.max(0L, previousCapacity)));
    }

    public long stored() {
        return stored;
    }

    public long capacity() {
        return capacity;
    }

    public boolean receive(long amount) {
        LaserMath.nonnegative(amount);
        // When stored is at or above capacity the free space is zero, so only an amount of 0 is
        // accepted.
        if (amount > Math.max(0L, capacity - stored)) {
            return false;
        }
        stored += amount;
        return true;
    }

    public long consume(long amount) {
        LaserMath.nonnegative(amount);
        long consumed = Math.min(amount, stored);
        stored -= consumed;
        return consumed;
    }

    public void load(long value) {
        LaserMath.nonnegative(value);
        stored = Math.min(value, capacity);
    }
}

/*
 * Long-valued energy store whose operating capacity can change at run time but never exceeds the
 * hard capacity fixed at construction. insert() and extract() move at most what fits or what is
 * stored, and with simulate set they only report that amount.
 */
package dev.miveza.core;

public final class LongEnergyBuffer {
    private long capacity;
    private final long hardCapacity;
    private long stored;

    public LongEnergyBuffer(long capacity) {
        this(capacity, capacity);
    }

    public LongEnergyBuffer(long capacity, long hardCapacity) {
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
        // Lowering capacity does not trim stored, so stored can exceed capacity; insert() then
        // accepts nothing until enough is extracted.
        capacity = Math.min(value, hardCapacity);
    }

    public void restore(long value, long previousCapacity) {
        LaserMath.nonnegative(value);
        // Bounded by the saved previous capacity and the hard limit rather than the current
        // capacity, so energy saved under a larger capacity is kept. load() instead bounds by the
        // current capacity.
        stored = Math.min(value, Math.min(hardCapacity, Math.max(0L, previousCapacity)));
    }

    public long stored() {
        return stored;
    }

    public long capacity() {
        return capacity;
    }

    public long insert(long amount, boolean simulate) {
        LaserMath.nonnegative(amount);
        // The max(0, ...) covers stored sitting above capacity after setCapacity() or restore().
        long accepted = Math.min(amount, Math.max(0L, capacity - stored));
        if (!simulate) {
            stored += accepted;
        }
        return accepted;
    }

    public long extract(long amount, boolean simulate) {
        LaserMath.nonnegative(amount);
        long extracted = Math.min(amount, stored);
        if (!simulate) {
            stored -= extracted;
        }
        return extracted;
    }

    public void load(long value) {
        LaserMath.nonnegative(value);
        stored = Math.min(value, capacity);
    }
}

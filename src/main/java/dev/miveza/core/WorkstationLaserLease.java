package dev.miveza.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks laser power over the last 22 ticks. Anonymous packets go into a tick-indexed ring, and
 * each keyed source holds one receipt.
 */
public final class WorkstationLaserLease {

    /** Number of ticks a receipt stays valid, one bucket per tick. */
    private static final int BUCKETS = 22;

    private final long[] ticks = new long[BUCKETS];
    private final long[] strengths = new long[BUCKETS];

    private record Receipt(long power, long tick) {
    }

    // Keyed receipts keep independent part sources from overwriting one another.
    private final Map<Object, Receipt> sources = new HashMap<>();

    public WorkstationLaserLease() {
        clear();
    }

    /**
     * Record one packet, keeping the maximum power seen for its tick.
     */
    public boolean accept(long power, long receiptTick, long now) {
        // With now = 100, ticks 79 through 100 are accepted; future or older receipts are
        // rejected.
        if (power < 0 || receiptTick < 0 || receiptTick > now || now - receiptTick >= BUCKETS) {
            return false;
        }

        int bucket = (int) (receiptTick % BUCKETS);
        // Ticks sharing a bucket differ by a multiple of 22, so a different stored tick is
        // replaced outright rather than combined.
        if (ticks[bucket] != receiptTick) {
            ticks[bucket] = receiptTick;
            strengths[bucket] = power;
        } else {
            strengths[bucket] = Math.max(strengths[bucket], power);
        }
        return true;
    }

    public long power(long now) {
        long maximum = 0L;
        for (int i = 0; i < BUCKETS; i++) {
            // Empty buckets hold -1 and fail the first test.
            if (ticks[i] >= 0L && ticks[i] <= now && now - ticks[i] < BUCKETS) {
                maximum = Math.max(maximum, strengths[i]);
            }
        }
        // Reading power also prunes expired and future source receipts.
        sources.values().removeIf(receipt -> receipt.tick() > now || now - receipt.tick() >= BUCKETS);
        for (Receipt receipt : sources.values()) maximum = Math.max(maximum, receipt.power());
        return maximum;
    }

    public void clear() {
        Arrays.fill(ticks, -1L);
        Arrays.fill(strengths, 0L);
        sources.clear();
    }

    /**
     * Record a packet from a keyed source, keeping the maximum power for the
     * source's latest tick.
     */
    public boolean acceptSource(Object source, long power, long receiptTick, long now) {
        if (source == null || power < 0 || receiptTick < 0 || receiptTick > now || now - receiptTick >= BUCKETS) {
            return false;
        }
        Receipt previous = sources.get(source);
        // An older receipt never replaces a newer one.
        if (previous != null && previous.tick() > receiptTick) {
            return false;
        }
        // The same tick keeps the larger power; a newer tick replaces it.
        long retained = previous != null && previous.tick() == receiptTick
                ? Math.max(previous.power(), power) : power;
        sources.put(source, new Receipt(retained, receiptTick));
        return true;
    }

    public void releaseSource(Object source) {
        sources.remove(source);
    }
}

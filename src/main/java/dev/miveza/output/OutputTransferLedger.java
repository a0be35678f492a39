/*
 * Moves a key's amount from a network into a list of targets and keeps every extracted amount
 * pending until a target takes it or the network takes it back. Each step simulates an insert,
 * extracts only what was accepted, inserts for real and then refunds the rest, while a per-slot
 * cursor rotates which target goes first. The changed callback fires on cursor and pending changes
 * so an owner can save state via pendingRefunds and cursors and reload it with the restore
 * methods.
 */
package dev.miveza.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class OutputTransferLedger<K> {
    public interface Network<K> {
        long extract(K key, long amount);

        long refund(K key, long amount);
    }

    @FunctionalInterface
    public interface Target<K> {
        long insert(K key, long amount, boolean simulate);
    }

    private final Map<K, Long> pending = new LinkedHashMap<>();
    /**
     * Index of the target that goes first on a slot's next export.
     */
    private final Map<Integer, Integer> cursors = new HashMap<>();
    private final Runnable changed;
    /**
     * Set during export and refund; a nested call made from a target or network callback returns
     * at once instead of reentering.
     */
    private boolean busy;

    public OutputTransferLedger() {
        this(() -> {
        });
    }

    public OutputTransferLedger(Runnable changed) {
        this.changed = Objects.requireNonNull(changed);
    }

    /// Round-robins over the targets starting at the slot's cursor. Extracted amounts stay pending
    /// until inserted or refunded; while a key has pending refunds it is not exported again.
    public long export(int slot, K key, long budget, List<Target<K>> targets, Network<K> network) {
        if (busy || key == null || budget <= 0 || targets.isEmpty()) {
            return 0;
        }
        busy = true;
        try {
            refundInternal(network);
            if (pending.containsKey(key)) {
                return 0;
            }
            // floorMod keeps restored or stale cursors in range: cursor 5 with 3 targets starts at
            // 2 and stores 0 for next time, and the cursor advances even if nothing moves.
            int first = Math.floorMod(cursors.getOrDefault(slot, 0), targets.size());
            cursors.put(slot, (first + 1) % targets.size());
            changed.run();
            long moved = 0;
            for (int offset = 0; offset < targets.size() && moved < budget; offset++) {
                Target<K> target = targets.get((first + offset) % targets.size());
                long accepted;
                try {
                    // Simulate first; a target that throws is skipped like one that accepts 0.
                    accepted = bounded(target.insert(key, budget - moved, true), budget - moved);
                } catch (RuntimeException refused) {
                    continue;
                }
                if (accepted == 0) {
                    continue;
                }
                // Extract only what the simulation accepted; if nothing is extracted the export
                // ends.
                long extracted = bounded(network.extract(key, accepted), accepted);
                if (extracted == 0) {
                    return moved;
                }
                // Recorded before the real insert so that, if the insert throws or takes less, the
                // amount is still owed back to the network.
                pending.merge(key, extracted, OutputTransferLedger::saturatingAdd);
                changed.run();
                long inserted;
                try {
                    inserted = bounded(target.insert(key, extracted, false), extracted);
                } catch (RuntimeException refused) {
                    inserted = 0;
                }
                takePending(key, inserted);
                moved += inserted;
                // Refund what the target did not take; anything still pending means the network
                // did not take it all back, so stop.
                refundInternal(network);
                if (pending.containsKey(key)) {
                    return moved;
                }
            }
            return moved;
        } finally {
            busy = false;
        }
    }

    public void refund(Network<K> network) {
        if (busy) {
            return;
        }
        busy = true;
        try {
            refundInternal(network);
        } finally {
            busy = false;
        }
    }

    private void refundInternal(Network<K> network) {
        // Iterates a copy because takePending removes entries; a refund that throws leaves the
        // amount pending for the next call.
        for (Map.Entry<K, Long> entry : new ArrayList<>(pending.entrySet())) {
            long returned;
            try {
                returned = bounded(network.refund(entry.getKey(), entry.getValue()), entry.getValue());
            } catch (RuntimeException refused) {
                continue;
            }
            takePending(entry.getKey(), returned);
        }
    }

    private void takePending(K key, long amount) {
        if (amount <= 0) {
            return;
        }
        // Taking more than is pending, e.g. 50 from 30, drops the key instead of storing -20.
        long left = pending.getOrDefault(key, 0L) - amount;
        if (left <= 0) {
            pending.remove(key);
        } else {
            pending.put(key, left);
        }
        changed.run();
    }

    public Map<K, Long> pendingRefunds() {
        return Map.copyOf(pending);
    }

    public Map<Integer, Integer> cursors() {
        return Map.copyOf(cursors);
    }

    public void restoreCursors(Map<Integer, Integer> saved) {
        cursors.clear();
        cursors.putAll(saved);
    }

    public void restoreRefunds(Map<K, Long> saved) {
        pending.clear();
        saved.forEach((key, amount) -> {
            if (key != null && amount != null && amount > 0) {
                pending.merge(key, amount, OutputTransferLedger::saturatingAdd);
            }
        });
    }

    public void clearRefunds() {
        pending.clear();
        changed.run();
    }

    /**
     * Clamps a reported amount to 0..requested: -3 becomes 0, and 120 against a request of 100
     * becomes 100.
     */
    public static long bounded(long actual, long requested) {
        return Math.max(0, Math.min(actual, requested));
    }

    private static long saturatingAdd(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}

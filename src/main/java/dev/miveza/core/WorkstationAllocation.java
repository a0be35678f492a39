/*
 * Decides how many items to take from each of at most nine slots so that every demand, scaled by
 * parallel, is met only from matching slots. It solves this as a maximum flow with breadth-first
 * augmenting paths: allocate builds a residual matrix, pushes flow until the scaled total is
 * reached, and reads each slot's use back from its edge to the sink.
 */
package dev.miveza.core;

import java.util.Arrays;

/**
 * Assigns demand to inventory slots with a max-flow search so no slot is counted twice.
 */
public final class WorkstationAllocation {
    private WorkstationAllocation() {
    }

    /** Returns the count consumed from each slot, or null if the demand cannot be met. */
    public static int[] allocate(int[] available, int[] demand, boolean[][] matches, int parallel) {
        if (parallel <= 0 || available.length > 9 || demand.length > 9 || matches.length != demand.length) {
            return null;
        }
        // Totals are kept as long so that demand × parallel and the slot sum cannot overflow int.
        long capacity = 0;
        long required = 0;
        for (int value : available) {
            if (value < 0) {
                return null;
            }
            capacity += value;
        }
        for (int i = 0; i < demand.length; i++) {
            if (demand[i] <= 0 || matches[i].length != available.length) {
                return null;
            }
            required += (long) demand[i] * parallel;
        }
        // Failing early when total stock is short skips the search, but the search can still
        // return null when the matches limit what can be used.
        if (required > capacity) {
            return null;
        }
        // Node 0 is the source, followed by one node per demand, one per slot, and then the sink,
        // at most 20 in all.
        int source = 0;
        int firstRequirement = 1;
        int firstSlot = firstRequirement + demand.length;
        int sink = firstSlot + available.length;
        long[][] residual = new long[sink + 1][sink + 1];
        for (int requirement = 0; requirement < demand.length; requirement++) {
            residual[source][firstRequirement + requirement] = (long) demand[requirement] * parallel;
            for (int slot = 0; slot < available.length; slot++) {
                if (matches[requirement][slot]) {
                    // Total capacity acts as no limit on this edge, since no path can carry more
                    // than that.
                    residual[firstRequirement + requirement][firstSlot + slot] = capacity;
                }
            }
        }
        for (int slot = 0; slot < available.length; slot++) {
            residual[firstSlot + slot][sink] = available[slot];
        }
        // With no demands, required is 0, the loop is skipped and every slot reports 0.
        for (long flow = 0; flow < required;) {
            int[] parent = new int[sink + 1];
            Arrays.fill(parent, -1);
            parent[source] = source;
            int[] queue = new int[parent.length];
            int head = 0;
            int tail = 0;
            queue[tail++] = source;
            // Scanning neighbours in index order means lower-numbered slots are tried first.
            while (head < tail && parent[sink] < 0) {
                int node = queue[head++];
                for (int next = 0; next < residual.length; next++) {
                    if (parent[next] < 0 && residual[node][next] > 0) {
                        parent[next] = node;
                        queue[tail++] = next;
                    }
                }
            }
            if (parent[sink] < 0) {
                return null;
            }
            // Starting from what is still missing means a path never pushes more than required.
            long amount = required - flow;
            for (int node = sink; node != source; node = parent[node]) {
                amount = Math.min(amount, residual[parent[node]][node]);
            }
            for (int node = sink; node != source; node = parent[node]) {
                residual[parent[node]][node] -= amount;
                // Reverse capacity lets a later path move an earlier assignment to another slot.
                residual[node][parent[node]] += amount;
            }
            flow += amount;
        }
        int[] consumed = new int[available.length];
        for (int slot = 0; slot < available.length; slot++) {
            // For example, available [3, 5] with one demand of 4 matching both slots and parallel
            // 2: the first path takes 3 from slot 0, the second takes 5 from slot 1, giving [3,
            // 5].
            consumed[slot] = (int) (available[slot] - residual[firstSlot + slot][sink]);
        }
        return consumed;
    }
}

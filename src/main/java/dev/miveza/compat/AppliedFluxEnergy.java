/*
 * Moves FE between an ME grid and a caller when the Applied Flux FE key can be found. The key is
 * looked up once by reflection; while it is absent every transfer returns zero. extractInto draws
 * from the grid, lets the caller take what it can, pushes the rest back, and reports as credit
 * whatever the grid refused to take back.
 */
package dev.miveza.compat;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.util.function.LongUnaryOperator;

/** Optional Applied Flux FE storage access, with its key looked up reflectively. */
public final class AppliedFluxEnergy {
    /**
     * Null when the energy classes are absent or incompatible; every method checks this first.
     */
    private static final AEKey FE = discoverFeKey();

    public record Transfer(long accepted, long credit) {}

    private static final Transfer EMPTY = new Transfer(0L, 0L);

    private AppliedFluxEnergy() {}

    public static boolean available() {
        return FE != null;
    }

    private static AEKey discoverFeKey() {
        try {
            Class<?> type = Class.forName(
                    "com.glodblock.github.appflux.common.me.key.type.EnergyType");
            Object key = Class.forName(
                    "com.glodblock.github.appflux.common.me.key.FluxKey")
                    .getMethod("of", type)
                    .invoke(null, type.getField("FE").get(null));
            // A result that is not an AEKey is treated the same as absent.
            return key instanceof AEKey aeKey ? aeKey : null;
        } catch (ReflectiveOperationException | LinkageError absentOrIncompatible) {
            return null;
        }
    }

    /** Receiver mutation happens only after the grid has committed the drain. */
    public static Transfer extractInto(IGrid grid, IActionSource source, long amount,
            LongUnaryOperator receive) {
        if (FE == null || grid == null || amount <= 0L) {
            return EMPTY;
        }
        MEStorage inventory = grid.getStorageService().getInventory();
        // The drawn amount is clamped to [0, amount] so a storage reporting a negative or
        // oversized result cannot skew the arithmetic below.
        long drawn = Math.clamp(inventory.extract(FE, amount, Actionable.MODULATE,
                source), 0L, amount);
        if (drawn == 0L) {
            return EMPTY;
        }
        // The receiver's answer is clamped to [0, drawn], so it cannot claim more than was drawn.
        long accepted = Math.clamp(receive.applyAsLong(drawn), 0L, drawn);
        long remaining = drawn - accepted;
        // Example: amount 1000, drawn 800, receiver accepts 500, leaving 300; if the grid takes
        // back 200, credit is 100, energy neither delivered nor returned.
        long returned = remaining == 0L ? 0L : Math.clamp(inventory.insert(
                FE, remaining, Actionable.MODULATE, source), 0L, remaining);
        return new Transfer(accepted, remaining - returned);
    }

    /** Inserts FE into the grid and returns the amount it accepted. */
    public static long insert(IGrid grid, IActionSource source, long amount) {
        if (FE == null || grid == null || amount <= 0L) {
            return 0L;
        }
        // Return clamped to [0, amount]; a missing key, null grid or non-positive amount inserts
        // nothing.
        return Math.clamp(grid.getStorageService().getInventory().insert(FE,
                amount, Actionable.MODULATE, source), 0L, amount);
    }
}

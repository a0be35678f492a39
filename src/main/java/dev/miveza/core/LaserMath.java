/*
 * Range-checked long arithmetic for beam energy. Adding, doubling and splitting keep a beam within
 * 0 to MAX_BEAM. accumulate() turns energy into whole particles at PARTICLE_COST each and carries
 * the leftover. parseEnergy() reads text amounts with an optional k, G or P suffix. Every rejected
 * input raises IllegalArgumentException, and nonnegative() is package-visible so the buffers share
 * the check.
 */
package dev.miveza.core;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LaserMath {
    public static final long MAX_BEAM = 1_000_000_000_000_000L;
    public static final long PARTICLE_COST = 512_000_000_000L;
    public static final long CORE_THRESHOLD = 1_000_000_000L;

    private static final Pattern ENERGY = Pattern.compile(
            "([0-9]+(?:\\.[0-9]+)?)([kGP]?)(?:FE)?");

    private LaserMath() {
    }

    public static long boost(long power, long add) {
        beam(power);
        nonnegative(add);
        // Written as add > MAX_BEAM - power so the comparison cannot overflow; beam() has already
        // bounded power.
        if (add > MAX_BEAM - power) {
            throw new IllegalArgumentException("beam exceeds 1PFE");
        }
        return power + add;
    }

    public static long amplify(long power) {
        beam(power);
        // MAX_BEAM is even, so any power up to half of it doubles to at most MAX_BEAM.
        if (power > MAX_BEAM / 2L) {
            throw new IllegalArgumentException("beam exceeds 1PFE");
        }
        return power * 2L;
    }

    public static long[] split(long power, int branches) {
        beam(power);
        if (branches < 1 || branches > 5) {
            throw new IllegalArgumentException("expected one to five outputs");
        }
        long[] result = new long[branches];
        // The first power % branches outputs get one extra unit so the shares sum exactly to
        // power; 7 split 3 ways gives [3, 2, 2].
        long share = power / branches;
        long extra = power % branches;
        for (int i = 0; i < branches; i++) {
            result[i] = share + (i < extra ? 1L : 0L);
        }
        return result;
    }

    public record Accumulation(long particles, long remainder) {
    }

    public static Accumulation accumulate(long remainder, long energy) {
        if (remainder < 0L || remainder >= PARTICLE_COST) {
            throw new IllegalArgumentException("invalid core remainder");
        }
        nonnegative(energy);
        // Reducing energy first keeps residual below twice PARTICLE_COST, so even energy near
        // Long.MAX_VALUE cannot overflow. For example, remainder 500e9 with energy 1036e9 gives 2
        // particles from energy, and residual 512e9 adds one more, for 3 in total with remainder
        // 0.
        long residual = remainder + energy % PARTICLE_COST;
        return new Accumulation(energy / PARTICLE_COST + residual / PARTICLE_COST,
                residual % PARTICLE_COST);
    }

    public static long parseEnergy(String value) {
        if (value == null) {
            throw new IllegalArgumentException("missing energy");
        }
        Matcher match = ENERGY.matcher(value.trim());
        if (!match.matches()) {
            throw new IllegalArgumentException("invalid energy: " + value);
        }
        // Suffixes are case-sensitive. The suffix group always takes part in the match, so with no
        // suffix it is the empty string and falls to scale 0.
        int scale = switch (match.group(2)) {
            case "k" -> 3;
            case "G" -> 9;
            case "P" -> 15;
            default -> 0;
        };
        try {
            // The value must be whole after scaling: 1.5k gives 1500, while 1.0005k or a value
            // past Long.MAX_VALUE throws. The pattern allows no sign, so the result is never
            // negative.
            return new BigDecimal(match.group(1)).movePointRight(scale).longValueExact();
        } catch (ArithmeticException failure) {
            throw new IllegalArgumentException("energy must be an exact nonnegative long", failure);
        }
    }

    private static void beam(long value) {
        if (value < 0L || value > MAX_BEAM) {
            throw new IllegalArgumentException("invalid beam energy");
        }
    }

    static void nonnegative(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("negative resource amount");
        }
    }
}

/*
 * Turns one conversion-fuel JSON object into a ParticleClock.Fuel, rejecting shapes the clock
 * cannot run. Integer fields go through integer, and Fuel's constructor does the final range
 * checks.
 */
package dev.miveza.core;

import com.google.gson.JsonObject;

/** Parsers for conversion fuel JSON. */
public final class ParticleFuelRules {
    private ParticleFuelRules() {}

    /** Reads one exact energy-unit fixed-duration fuel. */
    public static ParticleClock.Fuel readFuel(JsonObject json) {
        String type = json.has("type") ? json.get("type").getAsString() : "overload_sim:particle_conversion";
        if (!"overload_sim:particle_conversion".equals(type))
            throw new IllegalArgumentException("unsupported conversion type");
        // These counts are optional, but when present they must equal 1.
        if (integer(json, "consumable_count", 1) != 1
                || integer(json, "particles_per_operation", 1) != 1)
            throw new IllegalArgumentException(
                    "conversion uses one item per window and one particle per operation");
        int duration = integer(json, "consumable_duration_ticks", 100);
        boolean useInputBudget = json.has("input_energy_per_batch");
        if (useInputBudget && json.has("particle_interval_ticks"))
            throw new IllegalArgumentException(
                    "choose input_energy_per_batch or particle_interval_ticks");
        // Without an input budget the default 0 fails Fuel's interval check, so
        // particle_interval_ticks is effectively required. With a budget the interval is 1, which
        // the clock does not read in budget mode.
        int interval = integer(json, "particle_interval_ticks", useInputBudget ? 1 : 0);
        long budget = useInputBudget
                ? LaserMath.parseEnergy(json.get("input_energy_per_batch").getAsString()) : 0;
        if (useInputBudget && budget == 0)
            throw new IllegalArgumentException("input_energy_per_batch must be positive");
        // Unlike the other fields, energy_per_particle has no default.
        if (!json.has("energy_per_particle") || !json.get("energy_per_particle").isJsonPrimitive())
            throw new IllegalArgumentException("missing energy_per_particle");
        long energy = LaserMath.parseEnergy(json.get("energy_per_particle").getAsString());
        return new ParticleClock.Fuel(duration, interval, energy, budget);
    }

    private static int integer(JsonObject json, String key, int fallback) {
        if (!json.has(key)) return fallback;
        String text = json.get(key).getAsString();
        // Only digit strings pass, so negatives and decimals such as 5.0 are rejected. Digits
        // beyond int range fail in parseInt and are rethrown as IllegalArgumentException.
        if (!text.matches("[0-9]+")) throw new IllegalArgumentException("invalid integer " + key);
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("integer out of range: " + key, exception);
        }
    }
}

/*
 * Declares the laser and explosion config entries in one NeoForge spec, built once in a static
 * initializer. Static getters return the current values of that spec. Every entry is defined
 * before build(), so all of them end up in SPEC. Two getters are package-private, including the
 * deprecated legacy height.
 */
package dev.miveza.laser;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class LaserSettings {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.LongValue EMITTER_FE;
    private static final ModConfigSpec.LongValue CONSTRAINT_FE;
    private static final ModConfigSpec.LongValue BURST_EHV;
    private static final ModConfigSpec.DoubleValue DAMAGE;
    private static final ModConfigSpec.IntValue BLAST_HEIGHT;
    private static final ModConfigSpec.IntValue BLAST_BUDGET;
    private static final ModConfigSpec.BooleanValue EXPLOSION_ENABLED;

    static {
        var builder = new ModConfigSpec.Builder();
        // The upper bound matches the energy limit that LaserSegment enforces. The minimum of 1
        // keeps the emitter from running at zero.
        EMITTER_FE = builder.translation("overload_sim.configuration.laser.emitterFePerBatch")
                .comment("Emitter FE consumed and emitted per 20-tick batch.")
                .defineInRange("emitterFePerBatch", 100_000L, 1L, 1_000_000_000_000_000L);
        // Zero is in range, so the constraint matrix can be set to cost nothing.
        CONSTRAINT_FE = builder.translation("overload_sim.configuration.laser.constraintFePerBatch")
                .comment("Constraint matrix FE per 20-tick batch.")
                .defineInRange("constraintFePerBatch", 100_000L, 0L, 2_000_000_000L);
        // Zero is allowed here as well, which removes the extreme voltage cost of a burst.
        BURST_EHV = builder.translation("overload_sim.configuration.laser.burstExtremeLightningPerBatch")
                .comment("Burst matrix extreme voltage cost per 20-tick batch.")
                .defineInRange("burstExtremeLightningPerBatch", 64L, 0L, 2_000_000_000L);
        // This entry has no comment text. A value of 0 scales laser damage to nothing, and the
        // range stops at 200.
        DAMAGE = builder.translation("overload_sim.configuration.laser.laserDamageMultiplier")
                .defineInRange("laserDamageMultiplier", 1.0D, 0.0D, 200.0D);
        EXPLOSION_ENABLED = builder.translation("overload_sim.configuration.explosion.explosionEnabled")
                .comment("Enable charged receiver explosions. False disables destruction, entity damage, sound and animation. Radius is configured in overload_sim-machines.toml.")
                .define("explosionEnabled", true);
        // The value is still declared so older config files keep loading, even though it is
        // ignored.
        BLAST_HEIGHT = builder.translation("overload_sim.configuration.explosion.explosionVerticalRadius")
                .comment("Legacy setting retained for existing configs; ignored. Use explosion.radius in overload_sim-machines.toml.")
                .defineInRange("explosionVerticalRadius", 12, 1, 64);
        // Caps the block positions handled per tick for a receiver explosion at 64..8192, which
        // spreads a large blast over several ticks.
        BLAST_BUDGET = builder.translation("overload_sim.configuration.explosion.explosionBlockBudgetPerTick")
                .comment("Maximum block positions processed per tick for a receiver explosion.")
                .defineInRange("explosionBlockBudgetPerTick", 1024,
                        64, 8192);
        // Defines placed after this call would not be part of SPEC.
        SPEC = builder.build();
    }

    /**
     * Static holder only, so it has no instances.
     */
    private LaserSettings() {
    }

    public static long emitterFe() {
        return EMITTER_FE.get();
    }

    public static long constraintFe() {
        return CONSTRAINT_FE.get();
    }

    public static long burstEhv() {
        return BURST_EHV.get();
    }

    public static double damageScale() {
        return DAMAGE.get();
    }

    public static boolean explosionEnabled() {
        return EXPLOSION_ENABLED.get();
    }

    /** @deprecated Legacy setting kept for existing configs; the value is ignored. */
    @Deprecated
    static int blastHeight() {
        return BLAST_HEIGHT.get();
    }

    static int blastBudget() {
        return BLAST_BUDGET.get();
    }
}

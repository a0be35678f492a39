package dev.miveza;

import net.neoforged.neoforge.common.ModConfigSpec;

/** The single simulation chamber's settings that are not per-machine tuning in MachineSettings. */
public final class SimulationConfig {
    public static final ModConfigSpec SPEC;
    /** Lightning collapse matrices the chamber's matrix slot takes; more already there stay but do not count. */
    public static final ModConfigSpec.IntValue MATRIX_LIMIT;

    private SimulationConfig() {}

    static {
        var builder = new ModConfigSpec.Builder();
        MATRIX_LIMIT = builder.worldRestart().translation("overload_sim.configuration.simulation.matrixLimit")
                .comment("Lightning collapse matrices counted and accepted by the simulation chamber. Reenter the world to apply.")
                .defineInRange("matrixLimit", 32, 0, 64);
        SPEC = builder.build();
    }
}

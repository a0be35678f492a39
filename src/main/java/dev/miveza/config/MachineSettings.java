/*
 * Declares the mod's machine settings as one NeoForge config spec, built once in a static
 * initializer that nests entries into simulation, multiblock, coil, tesla, workstation, laser,
 * core, receiver and explosion sections. Each entry is flagged as needing a world restart and
 * carries a translation key and a range that bounds its value. Callers read values through the
 * static helpers, which return declared defaults until the spec is loaded. The laser helpers
 * derive a clamped boost minimum and step and a bounded beam multiplication from those reads.
 */
package dev.miveza.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class MachineSettings {
    /**
     * Built from every entry below at the end of the static initializer. Its isLoaded state
     * decides whether the helpers return configured values or default values.
     */
    public static final ModConfigSpec SPEC;

    /**
     * The simulation settings are ints, and the FE capacity and receive rate reach up to
     * Integer.MAX_VALUE. They therefore fit int suppliers such as the ones ConfiguredEnergyStorage
     * takes, for example () -> intValue(SIMULATION_ENERGY_CAPACITY).
     */
    public static final ModConfigSpec.IntValue SIMULATION_ENERGY_CAPACITY;
    public static final ModConfigSpec.IntValue SIMULATION_RECEIVE_PER_CALL;
    public static final ModConfigSpec.IntValue SIMULATION_MAX_PARALLEL;
    public static final ModConfigSpec.IntValue SIMULATION_PARALLEL_PER_MATRIX;
    public static final ModConfigSpec.IntValue SIMULATION_START_INTERVAL;
    public static final ModConfigSpec.IntValue SIMULATION_EJECT_PER_CYCLE;
    public static final ModConfigSpec.IntValue SIMULATION_TIME_PERCENT;
    public static final ModConfigSpec.IntValue SIMULATION_ENERGY_COST_PERCENT;
    public static final ModConfigSpec.IntValue SIMULATION_LIGHTNING_COST_PERCENT;

    /**
     * The multiblock settings repeat the simulation keys and add network draw, crystal count,
     * output slot and export interval entries, all as ints.
     */
    public static final ModConfigSpec.IntValue MULTIBLOCK_ENERGY_CAPACITY;
    public static final ModConfigSpec.IntValue MULTIBLOCK_RECEIVE_PER_CALL;
    public static final ModConfigSpec.IntValue MULTIBLOCK_NETWORK_FE_PER_TICK;
    public static final ModConfigSpec.IntValue MULTIBLOCK_MAX_CRYSTALS;
    public static final ModConfigSpec.IntValue MULTIBLOCK_OUTPUT_SLOT_LIMIT;
    public static final ModConfigSpec.IntValue MULTIBLOCK_EXPORT_INTERVAL;
    public static final ModConfigSpec.IntValue MULTIBLOCK_TIME_PERCENT;
    public static final ModConfigSpec.IntValue MULTIBLOCK_ENERGY_COST_PERCENT;
    public static final ModConfigSpec.IntValue MULTIBLOCK_LIGHTNING_COST_PERCENT;

    /**
     * Coil capacities use LongValue because their range goes up to 40,000,000,000, well beyond
     * Integer.MAX_VALUE (2,147,483,647). Mining speed is a double.
     */
    public static final ModConfigSpec.LongValue COIL_BASE_CAPACITY;
    public static final ModConfigSpec.LongValue COIL_CAPACITY_LIMIT;
    public static final ModConfigSpec.IntValue COIL_LIGHTNING_COST;
    public static final ModConfigSpec.IntValue COIL_EFFICIENCY_LIMIT;
    public static final ModConfigSpec.IntValue COIL_FORTUNE_LIMIT;
    public static final ModConfigSpec.DoubleValue COIL_BASE_MINING_SPEED;
    public static final ModConfigSpec.LongValue TESLA_CRYSTAL_FE;
    public static final ModConfigSpec.LongValue TESLA_CRYSTAL_EHV;

    /**
     * The laser threshold is a long because its range reaches 10^18, while the other workstation
     * limits fit in an int.
     */
    public static final ModConfigSpec.LongValue WORKSTATION_LASER_THRESHOLD;
    public static final ModConfigSpec.IntValue WORKSTATION_MAX_PARALLEL;
    public static final ModConfigSpec.IntValue WORKSTATION_CYCLE_TICKS;
    public static final ModConfigSpec.IntValue WORKSTATION_SLOT_CAPACITY;
    public static final ModConfigSpec.IntValue WORKSTATION_TANK_CAPACITY;
    public static final ModConfigSpec.IntValue WORKSTATION_ITEM_EXPORT_LIMIT;
    public static final ModConfigSpec.IntValue WORKSTATION_FLUID_EXPORT_LIMIT;

    /**
     * Laser, core and receiver energy values are longs. The two energy capacities allow up to
     * 2,048,000,000,000,000,000, which is still below Long.MAX_VALUE (about 9.22 × 10^18).
     */
    public static final ModConfigSpec.LongValue LASER_MAX_BEAM_FE;
    public static final ModConfigSpec.LongValue LASER_MACHINE_ENERGY_CAPACITY;
    public static final ModConfigSpec.IntValue LASER_EMITTER_RANGE;
    public static final ModConfigSpec.IntValue LASER_CONSTRAINT_RANGE;
    public static final ModConfigSpec.IntValue LASER_DEFLECTOR_RANGE;
    public static final ModConfigSpec.LongValue LASER_BOOST_MINIMUM;
    public static final ModConfigSpec.LongValue LASER_BOOST_MAXIMUM;
    public static final ModConfigSpec.LongValue LASER_BOOST_STEP;
    public static final ModConfigSpec.IntValue LASER_BURST_MULTIPLIER;
    public static final ModConfigSpec.IntValue LASER_DAMAGE_INTERVAL;
    public static final ModConfigSpec.DoubleValue LASER_MAX_DAMAGE;
    public static final ModConfigSpec.LongValue CORE_ACTIVATION_THRESHOLD;
    public static final ModConfigSpec.LongValue RECEIVER_ENERGY_CAPACITY;
    public static final ModConfigSpec.LongValue RECEIVER_PARTICLE_CAPACITY;
    public static final ModConfigSpec.IntValue EXPLOSION_RADIUS;

    /**
     * The class holds only static members, and the private constructor prevents instances.
     */
    private MachineSettings() {}

    static {
        // A single builder creates every entry. worldRestart(), translation() and comment()
        // configure the next definition, so they must come before defineInRange. Each push needs
        // its matching pop before the next section starts, or later entries would nest inside the
        // previous section.
        var b = new ModConfigSpec.Builder();

        // The key given to push becomes the TOML table name, so an entry's path is the section
        // plus its key, such as simulation.energyCapacity. This is why the multiblock section can
        // reuse the same keys without a clash.
        b.translation("overload_sim.configuration.simulation").comment("普通模拟仓").push("simulation");
        SIMULATION_ENERGY_CAPACITY = b.worldRestart().translation("overload_sim.configuration.simulation.energyCapacity").comment("FE storage capacity. Reenter the world to apply.").defineInRange("energyCapacity", 2_000_000, 1, Integer.MAX_VALUE);
        // The receive rate may be 0. In ConfiguredEnergyStorage, a rate of 0 makes canReceive
        // false and makes every receive accept nothing.
        SIMULATION_RECEIVE_PER_CALL = b.worldRestart().translation("overload_sim.configuration.simulation.receivePerCall").comment("FE received per capability call. Reenter the world to apply.").defineInRange("receivePerCall", 2_000_000, 0, Integer.MAX_VALUE);
        SIMULATION_MAX_PARALLEL = b.worldRestart().translation("overload_sim.configuration.simulation.maxParallel").comment("Maximum operations in a batch. Reenter the world to apply.").defineInRange("maxParallel", 128, 1, 256);
        SIMULATION_PARALLEL_PER_MATRIX = b.worldRestart().translation("overload_sim.configuration.simulation.parallelPerMatrix").comment("Parallel operations supplied by each matrix. Reenter the world to apply.").defineInRange("parallelPerMatrix", 4, 1, 256);
        // The default of 10 ticks between batch checks means two checks per second at the standard
        // 20 ticks per second.
        SIMULATION_START_INTERVAL = b.worldRestart().translation("overload_sim.configuration.simulation.startIntervalTicks").comment("Ticks between new batch checks. Reenter the world to apply.").defineInRange("startIntervalTicks", 10, 1, 400);
        SIMULATION_EJECT_PER_CYCLE = b.worldRestart().translation("overload_sim.configuration.simulation.ejectPerCycle").comment("Items exported per output cycle. Reenter the world to apply.").defineInRange("ejectPerCycle", 64, 0, Integer.MAX_VALUE);
        // In the percent settings, 100 leaves recipe values unchanged. Time starts at 1, while the
        // energy and lightning costs may be 0, and all three top out at 20,000, which is 200 times
        // the recipe value.
        SIMULATION_TIME_PERCENT = b.worldRestart().translation("overload_sim.configuration.simulation.timePercent").comment("Recipe time percentage; new batches only. Reenter the world to apply.").defineInRange("timePercent", 100, 1, 20_000);
        SIMULATION_ENERGY_COST_PERCENT = b.worldRestart().translation("overload_sim.configuration.simulation.energyCostPercent").comment("Recipe FE percentage; new batches only. Reenter the world to apply.").defineInRange("energyCostPercent", 100, 0, 20_000);
        SIMULATION_LIGHTNING_COST_PERCENT = b.worldRestart().translation("overload_sim.configuration.simulation.lightningCostPercent").comment("Recipe lightning percentage; new batches only. Reenter the world to apply.").defineInRange("lightningCostPercent", 100, 0, 20_000);
        b.pop();

        b.translation("overload_sim.configuration.multiblock").comment("模拟室").push("multiblock");
        // The multiblock FE capacity and receive rate use the same 2,000,000 defaults as the
        // simulation section.
        MULTIBLOCK_ENERGY_CAPACITY = b.worldRestart().translation("overload_sim.configuration.multiblock.energyCapacity").comment("FE storage capacity. Reenter the world to apply.").defineInRange("energyCapacity", 2_000_000, 1, Integer.MAX_VALUE);
        MULTIBLOCK_RECEIVE_PER_CALL = b.worldRestart().translation("overload_sim.configuration.multiblock.receivePerCall").comment("FE received per capability call. Reenter the world to apply.").defineInRange("receivePerCall", 2_000_000, 0, Integer.MAX_VALUE);
        MULTIBLOCK_NETWORK_FE_PER_TICK = b.worldRestart().translation("overload_sim.configuration.multiblock.networkFePerTick").comment("FE drawn from Applied Flux storage per tick. Reenter the world to apply.").defineInRange("networkFePerTick", 10_000, 0, Integer.MAX_VALUE);
        // The default equals the upper bound of 49, so the crystal count can only be lowered from
        // its default.
        MULTIBLOCK_MAX_CRYSTALS = b.worldRestart().translation("overload_sim.configuration.multiblock.maxCrystals").comment("Maximum crystals participating in new batches; storage is retained. Reenter the world to apply.").defineInRange("maxCrystals", 49, 1, 49);
        MULTIBLOCK_OUTPUT_SLOT_LIMIT = b.worldRestart().translation("overload_sim.configuration.multiblock.outputSlotLimit").comment("Items per bulk output slot; existing goods are retained. Reenter the world to apply.").defineInRange("outputSlotLimit", 1024, 1, Integer.MAX_VALUE);
        // The default of 5 ticks gives four export attempts per second at 20 ticks per second.
        MULTIBLOCK_EXPORT_INTERVAL = b.worldRestart().translation("overload_sim.configuration.multiblock.exportIntervalTicks").comment("Ticks between automatic export attempts. Reenter the world to apply.").defineInRange("exportIntervalTicks", 5, 1, 400);
        MULTIBLOCK_TIME_PERCENT = b.worldRestart().translation("overload_sim.configuration.multiblock.timePercent").comment("Recipe time percentage; new batches only. Reenter the world to apply.").defineInRange("timePercent", 100, 1, 20_000);
        MULTIBLOCK_ENERGY_COST_PERCENT = b.worldRestart().translation("overload_sim.configuration.multiblock.energyCostPercent").comment("Recipe FE percentage; new batches only. Reenter the world to apply.").defineInRange("energyCostPercent", 100, 0, 20_000);
        MULTIBLOCK_LIGHTNING_COST_PERCENT = b.worldRestart().translation("overload_sim.configuration.multiblock.lightningCostPercent").comment("Recipe lightning percentage; new batches only. Reenter the world to apply.").defineInRange("lightningCostPercent", 100, 0, 20_000);
        b.pop();

        b.translation("overload_sim.configuration.coil").comment("共振线圈").push("coil");
        COIL_BASE_CAPACITY = b.worldRestart().translation("overload_sim.configuration.coil.baseCapacity").comment("Base FE capacity. Reenter the world to apply.").defineInRange("baseCapacity", 10_000_000L, 1L, 40_000_000_000L);
        COIL_CAPACITY_LIMIT = b.worldRestart().translation("overload_sim.configuration.coil.capacityLimit").comment("Maximum module FE capacity; existing FE is retained. Reenter the world to apply.").defineInRange("capacityLimit", 20_000_000_000L, 1L, 40_000_000_000L);
        COIL_LIGHTNING_COST = b.worldRestart().translation("overload_sim.configuration.coil.lightningCost").comment("Selected lightning voltage consumed per strike. Reenter the world to apply.").defineInRange("lightningCost", 10, 1, 2_000_000);
        // The efficiency and fortune limits default to their upper bounds of 10 and 5, and either
        // may be set to 0.
        COIL_EFFICIENCY_LIMIT = b.worldRestart().translation("overload_sim.configuration.coil.efficiencyLimit").comment("Effective efficiency level limit. Reenter the world to apply.").defineInRange("efficiencyLimit", 10, 0, 10);
        COIL_FORTUNE_LIMIT = b.worldRestart().translation("overload_sim.configuration.coil.fortuneLimit").comment("Effective fortune level limit. Reenter the world to apply.").defineInRange("fortuneLimit", 5, 0, 5);
        COIL_BASE_MINING_SPEED = b.worldRestart().translation("overload_sim.configuration.coil.baseMiningSpeed").comment("Base mining speed before efficiency. Reenter the world to apply.").defineInRange("baseMiningSpeed", 9.0D, 0.1D, 2000.0D);
        b.pop();

        b.translation("overload_sim.configuration.tesla").comment("特斯拉超限水晶配方").push("tesla");
        TESLA_CRYSTAL_FE = b.worldRestart().translation("overload_sim.configuration.tesla.crystalFe").comment("FE per crystal in the addon Tesla recipe. Native five-tick processing remains fixed. Reenter the world to apply.").defineInRange("crystalFe", 500_000L, 5L, 16_000_000L);
        TESLA_CRYSTAL_EHV = b.worldRestart().translation("overload_sim.configuration.tesla.crystalEhv").comment("Extreme voltage output per crystal. Frozen for an already-started batch. Reenter the world to apply.").defineInRange("crystalEhv", 64L, 1L, 2_000_000L);
        b.pop();

        b.translation("overload_sim.configuration.workstation").comment("强能工作站").push("workstation");
        WORKSTATION_LASER_THRESHOLD = b.worldRestart().translation("overload_sim.configuration.workstation.laserThreshold").comment("Incoming 20-tick laser energy must be strictly greater than this threshold. Reenter the world to apply.").defineInRange("laserThreshold", 1_000_000_000L, 0L, 1_000_000_000_000_000L);
        WORKSTATION_MAX_PARALLEL = b.worldRestart().translation("overload_sim.configuration.workstation.maxParallel").comment("Maximum recipe operations per batch. Reenter the world to apply.").defineInRange("maxParallel", 1024, 1, 2_097_152);
        WORKSTATION_CYCLE_TICKS = b.worldRestart().translation("overload_sim.configuration.workstation.cycleTicks").comment("Ticks needed for one successful batch. Reenter the world to apply.").defineInRange("cycleTicks", 2, 1, 144_000);
        WORKSTATION_SLOT_CAPACITY = b.worldRestart().translation("overload_sim.configuration.workstation.slotCapacity").comment("Items per input/output slot; existing goods are retained. Reenter the world to apply.").defineInRange("slotCapacity", 1_000_000, 1, Integer.MAX_VALUE);
        WORKSTATION_TANK_CAPACITY = b.worldRestart().translation("overload_sim.configuration.workstation.tankCapacity").comment("mB per fluid tank; existing fluid is retained. Reenter the world to apply.").defineInRange("tankCapacity", 1_024_000_000, 1, Integer.MAX_VALUE);
        // Both export limits default to Integer.MAX_VALUE, so per-tick export is effectively
        // unbounded unless it is lowered.
        WORKSTATION_ITEM_EXPORT_LIMIT = b.worldRestart().translation("overload_sim.configuration.workstation.itemExportLimit").comment("Total automatic item export per tick, shared by AE and adjacent containers. Zero disables export. Reenter the world to apply.").defineInRange("itemExportLimit", Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
        WORKSTATION_FLUID_EXPORT_LIMIT = b.worldRestart().translation("overload_sim.configuration.workstation.fluidExportLimit").comment("Total automatic fluid export mB per tick, shared by AE and adjacent containers. Zero disables export. Reenter the world to apply.").defineInRange("fluidExportLimit", Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
        b.pop();

        b.translation("overload_sim.configuration.laser").comment("激光网络").push("laser");
        // The default equals the upper bound of 10^15 FE. The lower bound of 1 keeps beamLimit()
        // positive for the comparison in amplify.
        LASER_MAX_BEAM_FE = b.worldRestart().translation("overload_sim.configuration.laser.maxBeamFe").comment("Maximum beam FE per 20-tick batch. An over-limit source emits nothing and pays nothing. An over-limit modifier pays no modifier cost; upstream emitted costs remain paid. Reenter the world to apply.").defineInRange("maxBeamFe", 1_000_000_000_000_000L, 1L, 1_000_000_000_000_000L);
        LASER_MACHINE_ENERGY_CAPACITY = b.worldRestart().translation("overload_sim.configuration.laser.energyCapacity").comment("FE capacity of laser matrices and emitters; existing FE is retained. Reenter the world to apply.").defineInRange("energyCapacity", 1_000_000_000L, 1L, 2_048_000_000_000_000_000L);
        LASER_EMITTER_RANGE = b.worldRestart().translation("overload_sim.configuration.laser.emitterRange").comment("Emitter output travel distance in blocks. Reenter the world to apply.").defineInRange("emitterRange", 6, 1, 64);
        LASER_CONSTRAINT_RANGE = b.worldRestart().translation("overload_sim.configuration.laser.constraintRange").comment("Constraint matrix output travel distance in blocks. Reenter the world to apply.").defineInRange("constraintRange", 6, 1, 64);
        LASER_DEFLECTOR_RANGE = b.worldRestart().translation("overload_sim.configuration.laser.deflectorRange").comment("Deflector output travel distance in blocks. Reenter the world to apply.").defineInRange("deflectorRange", 6, 1, 64);
        // The boost minimum, maximum and step are each range-checked on their own, from 1 to
        // 2,000,000,000. The boostMinimum and boostStep helpers reconcile them with each other.
        LASER_BOOST_MINIMUM = b.worldRestart().translation("overload_sim.configuration.laser.boostMinimum").comment("Minimum selectable enhancement FE. Effective minimum is clamped to maximum. Reenter the world to apply.").defineInRange("boostMinimum", 100_000L, 1L, 2_000_000_000L);
        LASER_BOOST_MAXIMUM = b.worldRestart().translation("overload_sim.configuration.laser.boostMaximum").comment("Maximum selectable enhancement FE. Reenter the world to apply.").defineInRange("boostMaximum", 9_000_000L, 1L, 2_000_000_000L);
        LASER_BOOST_STEP = b.worldRestart().translation("overload_sim.configuration.laser.boostStep").comment("Enhancement slider step in FE. Reenter the world to apply.").defineInRange("boostStep", 100_000L, 1L, 2_000_000_000L);
        // The lower bound of 1 keeps the factor that amplify divides by above zero.
        LASER_BURST_MULTIPLIER = b.worldRestart().translation("overload_sim.configuration.laser.burstMultiplier").comment("Beam multiplier of each burst matrix. Reenter the world to apply.").defineInRange("burstMultiplier", 2, 1, 128);
        LASER_DAMAGE_INTERVAL = b.worldRestart().translation("overload_sim.configuration.laser.damageIntervalTicks").comment("Ticks between beam damage checks. Reenter the world to apply.").defineInRange("damageIntervalTicks", 2, 1, 400);
        // Max damage is a double from 0 to 2,000,000, so a value of 0 is accepted.
        LASER_MAX_DAMAGE = b.worldRestart().translation("overload_sim.configuration.laser.maxDamage").comment("Maximum damage per beam hit. Reenter the world to apply.").defineInRange("maxDamage", 1_000_000.0D, 0.0D, 2_000_000.0D);
        b.pop();

        b.translation("overload_sim.configuration.core").comment("坍缩核心").push("core");
        // This threshold has a lower bound of 1, whereas the workstation laser threshold allows 0.
        CORE_ACTIVATION_THRESHOLD = b.worldRestart().translation("overload_sim.configuration.core.activationThreshold").comment("Minimum incoming 20-tick laser energy needed for particle production. Particle conversion cost remains fixed. Reenter the world to apply.").defineInRange("activationThreshold", 1_000_000_000L, 1L, 1_000_000_000_000_000L);
        b.pop();

        b.translation("overload_sim.configuration.receiver").comment("粒子约束器").push("receiver");
        // The default of 1,024,000,000,000,000,000 is exactly half of the
        // 2,048,000,000,000,000,000 maximum.
        RECEIVER_ENERGY_CAPACITY = b.worldRestart().translation("overload_sim.configuration.receiver.energyCapacity").comment("FE output storage capacity; existing FE is retained. Reenter the world to apply.").defineInRange("energyCapacity", 1_024_000_000_000_000_000L, 1L, 2_048_000_000_000_000_000L);
        RECEIVER_PARTICLE_CAPACITY = b.worldRestart().translation("overload_sim.configuration.receiver.particleCapacity").comment("Stored particle capacity; lowering preserves existing stock without an explosion. Reenter the world to apply.").defineInRange("particleCapacity", 125_000L, 1L, 2_000_000_000L);
        b.pop();

        b.translation("overload_sim.configuration.explosion").comment("约束器爆炸").push("explosion");
        // The radius runs from 1 to 64 blocks. No enable switch is defined in this spec.
        EXPLOSION_RADIUS = b.worldRestart().translation("overload_sim.configuration.explosion.radius").comment("Spherical explosion radius in blocks; loaded chunks only. Explosion enable switch remains in overload_sim-laser.toml. Reenter the world to apply.").defineInRange("radius", 12, 1, 64);
        b.pop();

        // build runs after every definition so that SPEC includes all of them. Each static final
        // field must be assigned exactly once in this initializer for the class to compile.
        SPEC = b.build();
    }

    // Before the config is loaded, the declared defaults are used.
    public static int intValue(ModConfigSpec.IntValue value) {
        // get() is read only once the spec is loaded. Before that,
        // intValue(SIMULATION_MAX_PARALLEL) returns the default of 128 whatever the file holds.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static long longValue(ModConfigSpec.LongValue value) {
        // Works the same way as intValue but for longs, and each laser helper below reads through
        // it.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static double doubleValue(ModConfigSpec.DoubleValue value) {
        // Works the same way as intValue, for the double entries such as base mining speed and max
        // damage.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static long beamLimit() {
        // The limit is read on each call, so amplify compares against the current setting every
        // time it runs.
        return longValue(LASER_MAX_BEAM_FE);
    }

    public static long boostMaximum() {
        return longValue(LASER_BOOST_MAXIMUM);
    }

    public static long boostMinimum() {
        // Clamps the configured minimum to the maximum so the selectable range never inverts. For
        // example, a minimum of 10,000,000 with a maximum of 9,000,000 yields 9,000,000.
        return Math.min(longValue(LASER_BOOST_MINIMUM), boostMaximum());
    }

    public static long boostStep() {
        // The step is capped by the span between the clamped minimum and the maximum, and the span
        // is floored at 1. With defaults the span is 9,000,000 − 100,000 = 8,900,000, so a step of
        // 100,000 stays and a step of 20,000,000 shrinks to 8,900,000. When the minimum equals the
        // maximum, the span is 0, the floor makes it 1, and the step becomes 1.
        return Math.min(longValue(LASER_BOOST_STEP), Math.max(1L, boostMaximum() - boostMinimum()));
    }

    public static long amplify(long power) {
        // The factor is read once, so the check and the multiplication use the same value.
        int factor = intValue(LASER_BURST_MULTIPLIER);
        // Comparing power with beamLimit() / factor before multiplying keeps the product within
        // the limit and avoids long overflow. Integer division rounds down: with limit 10 and
        // factor 3, power 3 passes and gives 9, while power 4 would give 12 and is rejected.
        // Negative power is rejected as well.
        if (power < 0L || power > beamLimit() / factor) {
            throw new IllegalArgumentException("beam exceeds configured limit");
        }
        // The result lies between 0 and beamLimit(). With defaults, power 500,000,000,000,000
        // doubles to exactly the 10^15 limit.
        return power * factor;
    }
}

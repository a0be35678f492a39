package dev.miveza.multiblock;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.miveza.config.MachineSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * The chamber's data from multiblock_simulation: the batch policy, which blocks count as which
 * floor module, the primordial ore overrides, and a generation that changes with every reload.
 */
public final class MultiblockData extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();

    /**
     * What a batch costs and how long it runs. Durations are in ticks: the base less the module
     * reductions (at most maxReduction), halved with an overload module. FE and HV are charged per
     * crystal, EHV per crystal only with an overload module, smeltingHv per crystal with a
     * smelting module and primordialHv per converted crystal; fortune doubles the outputs once per
     * module up to fortuneCap.
     */
    public record Policy(int baseDuration, int maxReduction, int fortuneCap, int t1Reduction, int t2Reduction,
                         int t3Reduction, long fe, long hv, long overloadEhv, long smeltingHv, long primordialHv) {
        public Policy(int baseDuration, int maxReduction, int fortuneCap, int t1Reduction, int t2Reduction,
                      int t3Reduction, long fe, long hv, long overloadEhv, long smeltingHv) {
            this(baseDuration, maxReduction, fortuneCap, t1Reduction, t2Reduction, t3Reduction, fe, hv,
                    overloadEhv, smeltingHv, 2L);
        }

        public MultiblockRules.Costs cost(int crystals, SimulationStructure structure) {
            return cost(crystals, 0, structure);
        }

        /**
         * The percentages apply to each crystal's fee, rounded up, before the fees are summed: at
         * 150 % a converted crystal of 1 + 2 HV costs 5 and an ordinary one 2.
         */
        public MultiblockRules.Costs cost(int crystals, int converted, SimulationStructure structure) {
            if (crystals < 0 || converted < 0 || converted > crystals) throw new IllegalArgumentException("crystals");
            int energy = MachineSettings.MULTIBLOCK_ENERGY_COST_PERCENT.get();
            int lightning = MachineSettings.MULTIBLOCK_LIGHTNING_COST_PERCENT.get();
            long ordinaryHv = hv + (structure.smelting() ? smeltingHv : 0L);
            long ehv = structure.overload() ? overloadEhv : 0L;
            return new MultiblockRules.Costs(
                    crystals * scaled(fe, energy),
                    (crystals - converted) * scaled(ordinaryHv, lightning)
                            + converted * scaled(ordinaryHv + primordialHv, lightning),
                    crystals * scaled(ehv, lightning));
        }

        /** 180 less min(104, 2 t1 + 4 t2 + 8 t3), halved with overload, times the time percentage. */
        public int duration(SimulationStructure structure) {
            long reduction = (long) t1Reduction * structure.t1() + (long) t2Reduction * structure.t2()
                    + (long) t3Reduction * structure.t3();
            long ticks = baseDuration - Math.min(maxReduction, reduction);
            if (structure.overload()) ticks /= 2;
            return (int) Math.max(1L, scaled(ticks, MachineSettings.MULTIBLOCK_TIME_PERCENT.get()));
        }

        /** 2 to the power of the fortune modules, at most fortuneCap of them. */
        public long multiplier(SimulationStructure structure) {
            return 1L << Math.clamp(structure.fortune(), 0, Math.min(fortuneCap, 62));
        }

        /**
         * Everything a planned batch's price, time and outcome depend on, so an unstarted batch can
         * tell that it is stale.
         */
        public String signature(SimulationStructure structure) {
            return String.join("/", toString(), generation(),
                    String.valueOf(MachineSettings.MULTIBLOCK_TIME_PERCENT.get()),
                    String.valueOf(MachineSettings.MULTIBLOCK_ENERGY_COST_PERCENT.get()),
                    String.valueOf(MachineSettings.MULTIBLOCK_LIGHTNING_COST_PERCENT.get()),
                    structure.t1() + "," + structure.t2() + "," + structure.t3() + "," + structure.fortune() + ","
                            + structure.overload() + "," + structure.smelting() + "," + structure.primordial());
        }

        private static long scaled(long amount, int percent) {
            return Math.ceilDiv(amount * percent, 100L);
        }
    }

    private static final Policy DEFAULT = new Policy(180, 104, 10, 2, 4, 8, 1000L, 1L, 1L, 2L);
    private static Policy policy = DEFAULT;
    private static Map<ResourceLocation, ResourceLocation> overrides = Map.of();
    private static Map<Block, SimulationPartBlock.Kind> aliases = Map.of();
    private static int reloads;

    public MultiblockData() {
        super(GSON, "multiblock_simulation");
    }

    public static Policy policy() {
        return policy;
    }

    /** The current data generation; caches keyed on it are dropped when it changes. */
    public static String generation() {
        return "multiblock-" + reloads;
    }

    /** The ore block the data maps a mineral profile to, if it names one. */
    public static Optional<ResourceLocation> primordialOverride(ResourceLocation profile) {
        return Optional.ofNullable(overrides.get(profile));
    }

    /**
     * The floor module kind of a block, or null when it is no module (air included). The mod's
     * module blocks count as their kind; the data may name other blocks as aliases of a kind.
     */
    @Nullable public static SimulationPartBlock.Kind module(Block block) {
        // The shell's glass is a part of kind FRAME, so it is no module either.
        if (block instanceof SimulationPartBlock part && part.kind() != SimulationPartBlock.Kind.FRAME) return part.kind();
        return aliases.get(block);
    }

    /**
     * Files apply in id order, each one's policy fields replacing those before; overrides and
     * aliases of later files win. Only the file map is read.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, @Nullable ResourceManager manager,
                         @Nullable ProfilerFiller profiler) {
        Map<String, Long> values = new HashMap<>();
        Map<ResourceLocation, ResourceLocation> nextOverrides = new HashMap<>();
        Map<Block, SimulationPartBlock.Kind> nextAliases = new HashMap<>();
        new TreeMap<>(files).forEach((id, json) -> {
            JsonObject file = json.getAsJsonObject();
            if (file.has("policy")) {
                file.getAsJsonObject("policy").entrySet()
                        .forEach(entry -> values.put(entry.getKey(), entry.getValue().getAsLong()));
            }
            if (file.has("primordial")) {
                for (JsonElement element : file.getAsJsonArray("primordial")) {
                    JsonObject mapping = element.getAsJsonObject();
                    nextOverrides.put(ResourceLocation.parse(mapping.get("profile").getAsString()),
                            ResourceLocation.parse(mapping.get("block").getAsString()));
                }
            }
            if (file.has("modules")) {
                for (JsonElement element : file.getAsJsonArray("modules")) {
                    JsonObject module = element.getAsJsonObject();
                    BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(module.get("block").getAsString()))
                            .ifPresent(block -> nextAliases.put(block, SimulationPartBlock.Kind.valueOf(
                                    module.get("kind").getAsString().toUpperCase(Locale.ROOT))));
                }
            }
        });
        policy = new Policy(
                (int) value(values, "base_duration", DEFAULT.baseDuration()),
                (int) value(values, "max_reduction", DEFAULT.maxReduction()),
                (int) value(values, "fortune_cap", DEFAULT.fortuneCap()),
                (int) value(values, "t1_reduction", DEFAULT.t1Reduction()),
                (int) value(values, "t2_reduction", DEFAULT.t2Reduction()),
                (int) value(values, "t3_reduction", DEFAULT.t3Reduction()),
                value(values, "fe", DEFAULT.fe()),
                value(values, "hv", DEFAULT.hv()),
                value(values, "overload_ehv", DEFAULT.overloadEhv()),
                value(values, "smelting_hv", DEFAULT.smeltingHv()),
                value(values, "primordial_hv", DEFAULT.primordialHv()));
        overrides = Map.copyOf(nextOverrides);
        aliases = Map.copyOf(nextAliases);
        reloads++;
        PrimordialOreResolver.invalidate();
    }

    private static long value(Map<String, Long> values, String key, long fallback) {
        return Math.max(0L, values.getOrDefault(key, fallback));
    }
}

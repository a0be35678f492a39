/*
 * Game tests for the primordial floor module of the simulation multiblock: structure validation,
 * mapping of crystal profiles to ore items, lightning cost policy, batch planning and batch
 * persistence. Structure tests build a controller through the MultiblockGameTests helpers and
 * place blocks relative to the structure's minimum corner. They then re-check the structure or
 * call the validator directly. Resolution tests call PrimordialOreResolver and clear
 * SimulationData's cache to force rebuilds, while reload tests snapshot the datapack JSON, apply a
 * changed copy and restore the snapshot in a finally block. Batch tests wait until tick 80, fill
 * crystal slots, and plan batches or tick the controller by hand.
 */
package dev.miveza.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.miveza.ModContent;
import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.api.ResolvedMineral;
import dev.miveza.api.SimulationExtensions;
import dev.miveza.config.MachineSettings;
import dev.miveza.data.SimulationData;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.MultiblockData;
import dev.miveza.multiblock.MultiblockRules;
import dev.miveza.multiblock.PrimordialOreResolver;
import dev.miveza.multiblock.SimulationAutoConstruction;
import dev.miveza.multiblock.SimulationBatch;
import dev.miveza.multiblock.SimulationBatchPlanner;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.multiblock.SimulationStructure;
import dev.miveza.multiblock.SimulationStructureValidator;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, every test names the shared "empty" structure template
 * directly rather than a class-prefixed one.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public class PrimordialModuleGameTests {

    /**
     * orElseThrow makes a missing registration fail the test at once instead of placing a null
     * block.
     */
    private static Block module() {
        return BuiltInRegistries.BLOCK.getOptional(ModContent.id("simulation_primordial_module")).orElseThrow();
    }

    /**
     * The resulting stack holds no entity identity; crystal("iron") is later read back with
     * CrystalDataAccess.read, so tests exercise the stored item form.
     */
    private static ItemStack crystal(String profile) {
        return CrystalDataAccess.perfect(new CrystalData(ModContent.id(profile), Optional.empty(), 0, 1));
    }

    /**
     * Requires a formed structure, since min() is read before invalidation. The block goes on the
     * floor layer at the same y as min, and the structure is then re-checked so the module takes
     * effect.
     */
    private static void install(SimulationControllerBlockEntity c, Block block, int x, int z) {
        BlockPos min = c.structure().min();
        c.invalidateStructure();
        c.getLevel().setBlockAndUpdate(min.offset(x, 0, z), block.defaultBlockState());
        c.checkStructure();
    }

    @GameTest(template = "empty")
    public static void primordialFormsButRejectsSmeltingAndDuplicates(GameTestHelper h) {
        // The controller sits one block in from the minimum corner along x, so min is recovered by
        // offsetting -1 on x.
        var c = MultiblockGameTests.build(h, h.absolutePos(new BlockPos(2, 1, 2)), 4);
        BlockPos min = c.getBlockPos().offset(-1, 0, 0);
        h.getLevel().setBlockAndUpdate(min.offset(1, 0, 1), module().defaultBlockState());
        c.checkStructure();
        h.assertTrue(c.structure() != null, "primordial module is a valid floor upgrade");
        // The structure is invalidated first so the validator below evaluates the newly placed
        // smelting block rather than a cached formed state.
        c.invalidateStructure();
        h.getLevel().setBlockAndUpdate(min.offset(2, 0, 1), MultiblockContent.SMELTING.get().defaultBlockState());
        var conflict = SimulationStructureValidator.validate(c, min, 4);
        h.assertTrue(!conflict.valid() && conflict.error().equals("primordial_smelting_conflict"), "conflict is explicit");
        try {
            // Auto construction must fail on the same conflict, and the catch checks that its
            // exception message equals the validator's error string.
            SimulationAutoConstruction.plan(c, 4);
            h.fail("auto construction must reject conflicting modules");
        } catch (IllegalArgumentException expected) {
            h.assertTrue(expected.getMessage().equals("primordial_smelting_conflict"), "same construction diagnosis");
        }
        // Overwriting the smelting block with a second module removes the smelting conflict, so
        // any failure here comes from the duplicate alone.
        h.getLevel().setBlockAndUpdate(min.offset(2, 0, 1), module().defaultBlockState());
        h.assertTrue(!SimulationStructureValidator.validate(c, min, 4).valid(), "duplicate primordial modules invalidate");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void primordialAliasesArePreservedAndMutuallyExclusive(GameTestHelper h) {
        var c = MultiblockGameTests.build(h, h.absolutePos(new BlockPos(2, 1, 2)), 4);
        BlockPos min = c.getBlockPos().offset(-1, 0, 0);
        BlockPos pos = min.offset(1, 0, 1);
        Block alias = BuiltInRegistries.BLOCK.get(ModContent.id("test_primordial_alias"));
        h.getLevel().setBlockAndUpdate(pos, alias.defaultBlockState());
        // The block already placed at pos must be kept in the construction plan rather than
        // replaced with the canonical module.
        var plan = SimulationAutoConstruction.plan(c, 4);
        h.assertTrue(plan.cells().get(pos).is(alias), "auto construction retains alias");
        c.checkStructure();
        h.assertTrue(c.structure().primordial(), "alias sets primordial state");
        c.invalidateStructure();
        h.getLevel().setBlockAndUpdate(min.offset(2, 0, 1), MultiblockContent.SMELTING.get().defaultBlockState());
        // Uses the same cell pair as the previous test, so the alias must trigger the identical
        // error code.
        h.assertTrue(SimulationStructureValidator.validate(c, min, 4).error().equals("primordial_smelting_conflict"),
                "alias cannot bypass mutual exclusion");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void primordialResolutionCoversVanillaOverrideUniqueAmbiguousAndNonMinerals(GameTestHelper h) {
        // Ten profile-to-ore pairs; each profile id is turned into a perfect crystal and must
        // resolve to exactly that vanilla ore.
        Map<String, Item> vanilla = Map.of(
                "iron", Items.IRON_ORE, "copper", Items.COPPER_ORE, "gold", Items.GOLD_ORE,
                "coal", Items.COAL_ORE, "diamond", Items.DIAMOND_ORE, "emerald", Items.EMERALD_ORE,
                "redstone", Items.REDSTONE_ORE, "lapis", Items.LAPIS_ORE,
                "quartz", Items.NETHER_QUARTZ_ORE, "netherite", Items.ANCIENT_DEBRIS);
        vanilla.forEach((profile, item) -> h.assertTrue(PrimordialOreResolver.resolve(h.getLevel(),
                CrystalDataAccess.read(crystal(profile)).orElseThrow()).output().is(item), "vanilla mapping " + profile));
        h.assertTrue(resolve(h, "test_natural_profile").output().is(Items.DEEPSLATE_IRON_ORE), "explicit datapack mapping");
        h.assertTrue(resolve(h, "auto/mineral/c/testium").output().is(BuiltInRegistries.ITEM.get(ModContent.id("test_gem_ore"))), "unique valid ore tag");
        // An ambiguous mapping reports a reason code instead of an output, and production for it
        // stays ordinary.
        h.assertTrue(resolve(h, "test_override").reason().equals("ambiguous_ore"), "multiple ore blocks retain normal production");
        h.assertTrue(resolve(h, "auto/mineral/example/coldium").reason().equals("invalid_mapping"), "missing explicit target falls back");
        // Each of these profiles must be neither converted nor marked as a fallback, so it is
        // excluded from primordial accounting altogether.
        for (String profile : List.of("wheat", "oak", "mob")) {
            h.assertTrue(!resolve(h, profile).converted() && !resolve(h, profile).fallback(),
                    "non-mineral is excluded even if mapped: " + profile);
        }
        // A mineral profile paired with an entity id such as pig must not convert even though iron
        // alone does.
        h.assertTrue(!PrimordialOreResolver.resolve(h.getLevel(), new CrystalData(ModContent.id("iron"),
                Optional.of(ResourceLocation.withDefaultNamespace("pig")), 0, 1)).converted(),
                "entity-bearing identity is never converted");
        // Clears the resolution cache so the next lookup rebuilds the tag mapping from scratch.
        SimulationData.invalidate();
        h.assertTrue(resolve(h, "auto/mineral/c/testium").converted(), "cache rebuild keeps unique tag mapping");
        h.succeed();
    }

    /**
     * Mirrors the install path: the crystal goes through an ItemStack and back before resolution.
     */
    private static PrimordialOreResolver.Resolution resolve(GameTestHelper h, String profile) {
        return PrimordialOreResolver.resolve(h.getLevel(), CrystalDataAccess.read(crystal(profile)).orElseThrow());
    }

    @GameTest(template = "empty")
    public static void primordialJavaMaterialCacheIsIsolatedByDimension(GameTestHelper h) {
        ResourceLocation profile = ModContent.id("test_primordial_dimension");
        Block alias = BuiltInRegistries.BLOCK.get(ModContent.id("test_primordial_alias"));
        // The resolver answers only for the alias block state and picks its tag by the querying
        // level's dimension: c:explicitium in the Nether, c:testium elsewhere. The same profile
        // therefore resolves differently per dimension.
        SimulationExtensions.registerMineralResolver(ModContent.id("test_primordial_dimension_resolver"),
                (level, state) -> state.is(alias) ? Optional.of(new ResolvedMineral(profile,
                ResourceLocation.parse(level.dimension().equals(Level.NETHER) ? "c:explicitium" : "c:testium"),
                "overload_sim:test_primordial_alias", Optional.of(ModContent.id("test_raw_material")), 1, 1,
                Optional.empty(), Optional.empty(), true)) : Optional.empty());
        // Clears cached results so the newly registered resolver is consulted.
        SimulationData.invalidate();
        CrystalData data = new CrystalData(profile, Optional.empty(), 0, 1);
        try {
            h.assertTrue(PrimordialOreResolver.resolve(h.getLevel(), data).converted(), "overworld material has one ore");
            ServerLevel nether = h.getLevel().getServer().getLevel(Level.NETHER);
            // A Nether result of ambiguous_ore shows the cache did not hand back the overworld's
            // converted result.
            h.assertTrue(nether != null && PrimordialOreResolver.resolve(nether, data).reason()
                    .equals("ambiguous_ore"), "nether Java material has multiple ores and must not reuse overworld cache");
            h.assertTrue(PrimordialOreResolver.resolve(h.getLevel(), data).converted(),
                    "returning to overworld resolves its own material again");
        } finally {
            // Clears the cache and profiles the overworld again, so later tests do not see a
            // Nether-derived entry.
            SimulationData.invalidate();
            SimulationData.profile(h.getLevel(), profile);
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void primordialReloadOverridesVanillaAndInvalidatesCachedTargets(GameTestHelper h) {
        // Snapshot of every multiblock_simulation JSON currently loaded, used to restore the
        // defaults afterwards.
        var original = configResources(h);
        // Resolving once first puts the vanilla iron target into the cache, so the override must
        // also evict it.
        h.assertTrue(resolve(h, "iron").output().is(Items.IRON_ORE), "cache ordinary target first");
        var changed = new HashMap<>(original);
        // Adds one file that raises the primordial HV fee to 7 and maps the iron profile to
        // deepslate iron ore.
        changed.put(ModContent.id("zz_primordial_override"), JsonParser.parseString(
                "{\"policy\":{\"primordial_hv\":7},\"primordial\":[{\"profile\":\"overload_sim:iron\",\"block\":\"minecraft:deepslate_iron_ore\"}]}"));
        try {
            reload(changed);
            h.assertTrue(resolve(h, "iron").output().is(Items.DEEPSLATE_IRON_ORE), "explicit mapping overrides cached vanilla target");
            h.assertTrue(MultiblockData.policy().primordialHv() == 7L, "reload applies configurable conversion fee");
        } finally {
            // Restoring in finally keeps the override from leaking into other tests if an
            // assertion throws.
            reload(original);
        }
        // The defaults after restore are an iron ore target and a primordial HV fee of 2.
        h.assertTrue(resolve(h, "iron").output().is(Items.IRON_ORE) && MultiblockData.policy().primordialHv() == 2L,
                "removing override restores defaults");
        h.succeed();
    }

    static Map<ResourceLocation, JsonElement> configResources(GameTestHelper h) {
        var files = new HashMap<ResourceLocation, JsonElement>();
        // Keys are rebuilt relative to the directory, e.g.
        // overload_sim:multiblock_simulation/foo.json becomes overload_sim:foo.
        h.getLevel().getServer().getResourceManager().listResources(
                "multiblock_simulation", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try (var reader = resource.openAsReader()) {
                String path = id.getPath();
                // Strip the directory prefix and the ".json" suffix to get the reload-listener key.
                files.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                        path.substring("multiblock_simulation/".length(), path.length() - 5)),
                        JsonParser.parseReader(reader));
            } catch (IOException error) {
                // The forEach lambda cannot throw checked exceptions, so read failures are
                // rethrown unchecked.
                throw new IllegalStateException(error);
            }
        });
        return files;
    }

    // Feeds the given files straight into the reload listener's non-public apply step.
    static void reload(Map<ResourceLocation, JsonElement> files) {
        try {
            var apply = MultiblockData.class.getDeclaredMethod(
                    "apply", Map.class, ResourceManager.class, ProfilerFiller.class);
            apply.setAccessible(true);
            // The resource manager and profiler are passed as null, so the apply step reached here
            // must not touch them. Its effects are observed through the static
            // MultiblockData.policy() and resolver lookups.
            apply.invoke(new MultiblockData(), files, null, null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    @GameTest(template = "empty")
    public static void primordialMixedCostScalingRoundsPerCrystal(GameTestHelper h) {
        SimulationStructure s = new SimulationStructure(BlockPos.ZERO, 4, List.of(), List.of(),
                null, 0, 0, 0, 10, true, false, true);
        SimulationConfigurationGameTests.withValue(MachineSettings.MULTIBLOCK_LIGHTNING_COST_PERCENT, 150, () -> {
            MultiblockData.Policy policy = MultiblockData.policy();
            // Three crystals with one converted. Per-crystal rounding gives the converted crystal
            // ceil(3 × 1.5) = 5 HV and each ordinary crystal ceil(1 × 1.5) = 2 HV, totalling 9,
            // whereas scaling the summed base would give a different result.
            var cost = policy.cost(3, 1, s);
            h.assertTrue(cost.hv() == 9L && cost.ehv() == 6L && cost.fe() == 3000L,
                    "150 percent: converted ceil(4.5)=5 plus two ordinary ceil(1.5)=2");
        });
        // At 0 percent the converted surcharge must scale to zero along with the base fee.
        SimulationConfigurationGameTests.withValue(MachineSettings.MULTIBLOCK_LIGHTNING_COST_PERCENT, 0, () ->
                h.assertTrue(MultiblockData.policy().cost(3, 2, s).hv() == 0L,
                        "zero percentage disables both base and conversion lightning"));
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 110)
    public static void primordialMixedBatchUsesOneOreAndChargesOnlyConversions(GameTestHelper h) {
        // Module at floor cell (1,1), fortune next to it at (1,2).
        var c = MultiblockGameTests.powered(h, 4);
        install(c, module(), 1, 1);
        install(c, MultiblockContent.FORTUNE.get(), 1, 2);
        // The first 80 ticks pass before crystals are inserted and a batch is planned.
        h.runAtTickTime(80, () -> {
            c.crystals().setStackInSlot(0, crystal("redstone"));
            c.crystals().setStackInSlot(1, crystal("test_override"));
            c.crystals().setStackInSlot(2, crystal("wheat"));
            var batch = SimulationBatchPlanner.plan(c, 0);
            // Redstone converts, test_override is ambiguous and falls back, and wheat is a
            // non-mineral counted in neither group.
            h.assertTrue(batch.inputs.size() == 3 && batch.convertedCrystals == 1 && batch.fallbackCrystals == 1, "mixed crystal accounting");
            // HV 5 is two ordinary fees of 1 plus one converted fee of 3, so the fallback crystal
            // pays no surcharge.
            h.assertTrue(batch.cost.fe() == 3000L && batch.cost.hv() == 5L && batch.cost.ehv() == 0L, "base fees plus only one primordial surcharge");
            // One redstone ore per converted crystal, doubled by the fortune module, gives a count
            // of 2.
            h.assertTrue(batch.outputs.stream().anyMatch(o -> o.prototype().is(Items.REDSTONE_ORE) && o.count() == 2L),
                    "redstone base loot replaced with one ore times fortune");
            h.assertTrue(batch.outputs.stream().anyMatch(o -> o.prototype().is(BuiltInRegistries.ITEM.get(ModContent.id("test_raw_material"))) && o.count() == 6L),
                    "ambiguous mineral keeps normal yield times fortune");
            h.assertTrue(batch.outputs.stream().anyMatch(o -> o.prototype().is(Items.WHEAT) && o.count() == 4L), "crop output is unchanged");
            // Round-trips the whole batch through its save tag and compares flags, counters and
            // cost.
            var restored = SimulationBatch.load(batch.save(h.getLevel().registryAccess()), h.getLevel().registryAccess());
            h.assertTrue(restored.primordial && restored.convertedCrystals == 1 && restored.fallbackCrystals == 1
                    && restored.cost.equals(batch.cost), "full snapshot survives save/load");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 110)
    public static void primordialResourceShortageDoesNotChargeOrBlockOrdinaryCrystals(GameTestHelper h) {
        var c = MultiblockGameTests.powered(h, 4);
        install(c, module(), 1, 1);
        h.runAtTickTime(80, () -> {
            // Drains 998 HV, leaving 2 (the simulated extract below reads that back), which is
            // below the 3 HV a converted iron crystal needs.
            c.bridge().extract(false, 998L, false);
            c.crystals().setStackInSlot(0, crystal("iron"));
            c.crystals().setStackInSlot(1, crystal("wheat"));
            var batch = SimulationBatchPlanner.plan(c, 0);
            // The iron crystal in slot 0 is dropped from the batch, while the wheat crystal in
            // slot 1 is kept at its 1 HV fee.
            h.assertTrue(batch != null && !batch.inputs.containsKey(0) && batch.inputs.containsKey(1)
                    && batch.cost.hv() == 1L, "unaffordable ore skips without blocking ordinary production");
            // Still 2 HV after planning, so planning reserved or charged nothing.
            h.assertTrue(c.bridge().extract(false, Long.MAX_VALUE, true) == 2L, "planning is read-only");
            c.crystals().setStackInSlot(1, ItemStack.EMPTY);
            // With only the unaffordable iron crystal left, planning returns null instead of a
            // partial batch.
            h.assertTrue(SimulationBatchPlanner.plan(c, 0) == null, "no partial underfunded ore batch");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 110)
    public static void primordialUnstartedBatchReplansAfterModuleChange(GameTestHelper h) {
        var c = MultiblockGameTests.powered(h, 4);
        h.runAtTickTime(80, () -> {
            c.crystals().setStackInSlot(0, crystal("iron"));
            // Planned before the module exists, so this batch is ordinary and never started.
            var old = SimulationBatchPlanner.plan(c, 0);
            install(c, module(), 1, 1);
            var registry = h.getLevel().registryAccess();
            var tag = c.saveMachine(registry);
            // Injects the stale batch into the saved machine tag so loading restores it under the
            // new structure.
            tag.put("Batch", old.save(registry));
            c.loadMachine(tag, registry);
            c.checkStructure();
            // The first tick discards the unstarted batch because its primordial state no longer
            // matches the structure.
            c.tick();
            h.assertTrue(c.batch() == null, "unstarted ordinary batch invalidated after installation");
            // The second tick plans and starts a replacement priced at the 3 HV primordial fee
            // with iron ore output.
            c.tick();
            h.assertTrue(c.batch() != null && c.batch().started && c.batch().primordial
                            && c.batch().cost.hv() == 3L && c.batch().outputs.getFirst().prototype().is(Items.IRON_ORE),
                    "replacement batch uses primordial ore and fee");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 110)
    public static void primordialStartedBatchSurvivesRemovalAndRestartWithoutRepricing(GameTestHelper h) {
        var c = MultiblockGameTests.powered(h, 4);
        install(c, module(), 1, 1);
        h.runAtTickTime(80, () -> {
            c.crystals().setStackInSlot(0, crystal("iron"));
            c.tick();
            var old = c.batch();
            h.assertTrue(old.started && old.primordial, "ore batch started");
            BlockPos min = c.structure().min();
            c.invalidateStructure();
            // Removes the module and also the corner block at min, so the structure cannot re-form
            // on this tick.
            h.getLevel().setBlockAndUpdate(min.offset(1, 0, 1), Blocks.AIR.defaultBlockState());
            h.getLevel().setBlockAndUpdate(min, Blocks.AIR.defaultBlockState());
            c.tick();
            // The remaining-tick count must not advance while the shell is broken.
            h.assertTrue(old.remaining == 179, "broken shell pauses fixed job");
            // Save/load in the middle of the job must keep the started batch and its fixed
            // primordial outcome.
            c.loadMachine(c.saveMachine(h.getLevel().registryAccess()), h.getLevel().registryAccess());
            // Restoring only the frame corner re-forms the structure without the module.
            h.getLevel().setBlockAndUpdate(min, MultiblockContent.FRAME.get().defaultBlockState());
            c.checkStructure();
            h.assertTrue(!c.structure().primordial() && c.batch().primordial, "new structure differs from fixed batch");
            // Exactly the 179 remaining ticks must finish the job.
            for (int i = 0; i < 179; i++) {
                c.tick();
            }
            h.assertTrue(c.outputs().prototype(0).is(Items.IRON_ORE) && c.outputs().count(0) == 1, "old ore outcome completed exactly once");
            // 1000 minus the single 3 HV charge leaves 997; neither the pause nor the reload
            // charged again.
            h.assertTrue(c.bridge().extract(false, Long.MAX_VALUE, true) == 997L, "only original 3 HV charged");
            var next = SimulationBatchPlanner.plan(c, 0);
            h.assertTrue(!next.primordial && next.cost.hv() == 1L && next.outputs.getFirst().prototype().is(Items.RAW_IRON),
                    "next batch uses removed module state");
            h.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 110)
    public static void primordialRespectsBufferCapacityAndMaximumUpgradePolicy(GameTestHelper h) {
        // Size 7 leaves a 5×5 floor of 25 interior cells, filled in order below.
        var c = MultiblockGameTests.powered(h, 7);
        BlockPos min = c.structure().min();
        c.invalidateStructure();
        int index = 0;
        for (int x = 1; x < 6; x++) {
            for (int z = 1; z < 6; z++) {
                // Indices 0–12 get T3 (13 blocks), 13–22 fortune (10), 23 overload, and the last
                // cell, 24, gets the module.
                Block block = index < 13 ? MultiblockContent.T3.get()
                        : index < 23 ? MultiblockContent.FORTUNE.get()
                        : index == 23 ? MultiblockContent.OVERLOAD.get() : module();
                h.getLevel().setBlockAndUpdate(min.offset(x, 0, z), block.defaultBlockState());
                index++;
            }
        }
        c.checkStructure();
        h.runAtTickTime(80, () -> {
            for (int i = 0; i < 49; i++) {
                c.crystals().setStackInSlot(i, crystal("lapis"));
            }
            var batch = SimulationBatchPlanner.plan(c, 0);
            // 50176 is 49 crystals × 1024 ores each, one ore per crystal multiplied by the capped
            // fortune factor.
            h.assertTrue(batch.duration == 38 && batch.inputs.size() == 49
                            && batch.outputs.stream().mapToLong(SimulationBatch.Output::count).sum() == 50176L,
                    "one ore times capped fortune");
            // Per crystal this is 1000 FE, 3 HV and 1 EHV, each multiplied by 49, with no
            // dependence on the fortune count.
            h.assertTrue(batch.cost.fe() == 49000L && batch.cost.hv() == 147L && batch.cost.ehv() == 49L,
                    "mixed policy fees are independent of fortune");
            // Fills the output buffer so that no batch fits; planning must then return null and
            // reserve no fees.
            c.outputs().insert(new ItemStack(Items.LAPIS_ORE), 131072L, false);
            h.assertTrue(SimulationBatchPlanner.plan(c, 0) == null, "full output reserves no batch and no fees");
            h.succeed();
        });
    }

    @GameTest(template = "empty")
    public static void primordialOldConstructorsAndBatchTagsRemainCompatible(GameTestHelper h) {
        // Uses the shorter constructor; the structure it builds must report no primordial state.
        SimulationStructure s = new SimulationStructure(BlockPos.ZERO, 3, List.of(), List.of(),
                null, 0, 0, 0, 0, false, false);
        // The ten-argument Policy constructor; its single-count cost overload must still charge 1
        // HV for one crystal.
        var policy = new MultiblockData.Policy(180, 104, 10, 2, 4, 8, 1000L, 1L, 1L, 2L);
        h.assertTrue(!s.primordial() && policy.cost(1, s).hv() == 1L, "old public construction retains ordinary behavior");
        var old = new SimulationBatch(List.of(new SimulationBatch.Output(new ItemStack(Items.RAW_IRON), 1L)),
                Map.of(0, crystal("iron")), 180, new MultiblockRules.Costs(1000L, 1L, 0L), false, false, "old");
        var tag = old.save(h.getLevel().registryAccess());
        // Removing the newer keys reproduces a tag written before these fields existed.
        for (String key : List.of("Primordial", "ConvertedCrystals", "FallbackCrystals", "FallbackReason")) {
            tag.remove(key);
        }
        var restored = SimulationBatch.load(tag, h.getLevel().registryAccess());
        h.assertTrue(!restored.primordial && restored.convertedCrystals == 0 && restored.fallbackCrystals == 0,
                "old tags default to ordinary");
        // An input whose item is gone, as after a mod's removal, loads empty and still saves.
        tag.getList("Inputs", net.minecraft.nbt.Tag.TAG_COMPOUND).getCompound(0).getCompound("Item").putString("id", "overload_sim:removed_item");
        // Loading must tolerate the unresolvable item id, and saving the result must not throw.
        SimulationBatch.load(tag, h.getLevel().registryAccess()).save(h.getLevel().registryAccess());
        h.succeed();
    }
}

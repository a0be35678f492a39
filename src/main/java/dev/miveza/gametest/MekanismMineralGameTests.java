/*
 * Game tests for the mineral rules, using ids in the mekanism and alltheores namespaces: they
 * check how those rules bind crystals and drive the machines. The override test feeds an edited
 * rule map through the private apply step of MineralSimulationData, checks which rule the fluorite
 * storage block resolves to, and restores the original rules in a finally block. The other two
 * tests place a ring of ore or storage blocks, bind a blank crystal through bind, and pass the
 * bound data to verifyMachines. That method checks production rolls and the primordial ore, then
 * runs a single chamber and a multiblock in timed, nested stages. Each test passes early, after
 * any absence check, when the blocks or items it needs are not registered.
 */
package dev.miveza.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.miveza.ModContent;
import dev.miveza.api.CrystalData;
import dev.miveza.api.CrystalDataAccess;
import dev.miveza.binding.CrystalBinding;
import dev.miveza.data.MineralSimulationData;
import dev.miveza.data.SimulationData;
import dev.miveza.data.SimulationResolvers;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.PrimordialOreResolver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class MekanismMineralGameTests {
    @GameTest(template = "empty")
    public static void datapackRuleOverridesBuiltInFluoriteAtDefaultPriority(GameTestHelper helper) throws Exception {
        var storage = BuiltInRegistries.BLOCK.getOptional(id("mekanism:block_fluorite"));
        // Without the fluorite storage block there is nothing to override, so the test passes at
        // once.
        if (storage.isEmpty()) {
            helper.succeed();
            return;
        }
        var manager = helper.getLevel().getServer().getResourceManager();
        var resources = new HashMap<ResourceLocation, JsonElement>();
        // Rebuilds the map the reload listener receives from every .json under simulation_mineral
        // in all namespaces. For example, ns:simulation_mineral/a/b.json has its prefix and the
        // five characters of ".json" cut off and becomes ns:a/b.
        manager.listResources("simulation_mineral", key -> key.getPath().endsWith(".json")).forEach((key, value) -> {
            try (var reader = value.openAsReader()) {
                var path = key.getPath();
                resources.put(
                        ResourceLocation.fromNamespaceAndPath(
                                key.getNamespace(),
                                path.substring("simulation_mineral/".length(), path.length() - 5)
                        ),
                        JsonParser.parseReader(reader)
                );
            } catch (IOException exception) {
                // The forEach lambda cannot throw the checked IOException, so it is rethrown
                // unchecked.
                throw new UncheckedIOException(exception);
            }
        });
        // Reloads the mineral rules directly through the reload listener's apply step
        var apply = MineralSimulationData.class.getDeclaredMethod(
                "apply",
                Map.class,
                ResourceManager.class,
                ProfilerFiller.class
        );
        // apply is looked up with getDeclaredMethod and is not reachable without this.
        apply.setAccessible(true);
        // The edited map is a copy, so the untouched resources map can still restore the real
        // rules afterwards.
        var edited = new HashMap<>(resources);
        edited.put(
                id("example:pack_fluorite"),
                JsonParser.parseString("""
                        {"material":"c:fluorite","binding":{"id":"#c:storage_blocks/fluorite"},"item":"minecraft:emerald"}
                        """)
        );
        // A rule whose binding is no block id or tag, tried first by file order, is skipped.
        edited.put(id("example:bad_binding"), JsonParser.parseString("""
                {"material":"c:bad","binding":{"id":"#Not A Tag"},"item":"minecraft:emerald"}
                """));
        try {
            // The profiler argument is null; the rules are applied to a fresh listener instance.
            apply.invoke(new MineralSimulationData(), edited, manager, null);
            var selected = MineralSimulationData.resolveBinding(helper.getLevel(), storage.get().defaultBlockState());
            helper.assertTrue(
                    selected.valid() && selected.mineral().orElseThrow().item().orElseThrow()
                            .equals(id("minecraft:emerald")),
                    "a normal datapack override outranks a built-in Mekanism default"
            );
        } finally {
            // Reapplies the unedited rules even when the assertion throws, so later tests see the
            // normal rule set.
            apply.invoke(new MineralSimulationData(), resources, manager, null);
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void fluoriteBindsAndProducesGemsOrNaturalOre(GameTestHelper helper) {
        var storage = BuiltInRegistries.BLOCK.getOptional(id("mekanism:block_fluorite"));
        if (storage.isEmpty()) {
            // Without the storage block, the fluorite profile id must not resolve to a valid
            // profile.
            helper.assertTrue(
                    !MineralSimulationData.resolveProfile(helper.getLevel(), profile("fluorite")).valid(),
                    "fluorite profile is absent without Mekanism"
            );
            helper.succeed();
            return;
        }
        // Both halves of the ring use the storage block itself.
        var crystal = bind(helper, storage.get(), storage.get(), "fluorite");
        // Each roll must give two to four fluorite gems.
        verifyMachines(helper, crystal, item("mekanism:fluorite_gem"), 2, 4, "mekanism:fluorite_ore");
    }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void sulfurOreBindsAndProducesMekanismDustOrNaturalOre(GameTestHelper helper) {
        var sulfur = BuiltInRegistries.ITEM.getOptional(id("mekanism:dust_sulfur"));
        if (sulfur.isEmpty()) {
            helper.assertTrue(
                    !MineralSimulationData.resolveProfile(helper.getLevel(), profile("sulfur")).valid(),
                    "Mekanism sulfur profile is absent without Mekanism"
            );
            helper.succeed();
            return;
        }
        // The sulfur ring needs the alltheores ore. Without it, the test only checks that a magma
        // block does not bind.
        var stone = BuiltInRegistries.BLOCK.getOptional(id("alltheores:sulfur_ore"));
        if (stone.isEmpty()) {
            helper.assertTrue(
                    !MineralSimulationData.resolveBinding(
                            helper.getLevel(),
                            Blocks.MAGMA_BLOCK.defaultBlockState()
                    ).valid(),
                    "Mekanism alone does not make unrelated rocks bind sulfur"
            );
            helper.succeed();
            return;
        }
        // Once the stone variant exists, the deepslate variant is required; orElseThrow fails the
        // test otherwise.
        var deep = BuiltInRegistries.BLOCK.getOptional(id("alltheores:deepslate_sulfur_ore")).orElseThrow();
        var crystal = bind(helper, stone.get(), deep, "sulfur");
        verifyMachines(helper, crystal, sulfur.get(), 1, 1, "alltheores:sulfur_ore");
    }

    private static CrystalData bind(GameTestHelper helper, Block first, Block second, String material) {
        // The square is 5 by 5 around the relative centre (5,1,5) with the centre skipped, giving
        // 24 blocks. Offsets whose x+z is even get first and the rest get second: (1,1) gets first
        // and (1,0) gets second. A negative odd sum gives -1, which also selects second.
        var center = helper.absolutePos(new BlockPos(5, 1, 5));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                if (x == 0 && z == 0) continue;
                helper.getLevel().setBlockAndUpdate(center.offset(x, 0, z),
                        ((x + z) % 2 == 0 ? first : second).defaultBlockState());
            }
        }
        var bound = CrystalBinding.bindStructure(
                helper.getLevel(),
                center,
                new ItemStack(ModContent.BLANK.get()),
                true
        );
        helper.assertTrue(bound.is(ModContent.BOUND.get()), "the 24 tagged blocks bind " + material);
        // One ring position, (1,0,0) from the centre, is sampled to confirm that binding removed
        // the blocks.
        helper.assertTrue(helper.getLevel().getBlockState(center.offset(1, 0, 0)).isAir(), "binding consumes the ring");
        var crystal = CrystalDataAccess.read(bound).orElseThrow();
        // The profile must equal the mod id auto/mineral/c/<material>, for example
        // auto/mineral/c/sulfur.
        helper.assertTrue(crystal.profile().equals(profile(material)), "mineral profile ID is stable");
        return crystal;
    }

    private static void verifyMachines(
            GameTestHelper helper,
            CrystalData crystal,
            Item expected,
            int min,
            int max,
            String oreId
    ) {
        // Invalidated before production is resolved, so the lookup below starts from fresh
        // simulation data.
        SimulationData.invalidate();
        var production = SimulationResolvers.production(helper.getLevel(), crystal).orElseThrow();
        // Thirty-two rolls, each of which must yield exactly one stack of the expected item with a
        // count in [min, max].
        for (int i = 0; i < 32; i++) {
            var drops = production.roll(
                    helper.getLevel(),
                    helper.absolutePos(new BlockPos(5, 1, 5)),
                    crystal,
                    "test"
            );
            helper.assertTrue(
                    drops.size() == 1 && drops.getFirst().is(expected)
                            && drops.getFirst().getCount() >= min && drops.getFirst().getCount() <= max,
                    "unmodified base yield matches the mineral mapping"
            );
        }
        helper.assertTrue(
                PrimordialOreResolver.resolve(helper.getLevel(), crystal).output().is(item(oreId)),
                "the ordinary stone ore is the primordial output"
        );
        var single = SimulationGameTests.capacityMachine(helper);
        // The chamber's slot 0 receives the perfect form of the bound crystal.
        single.inventory().setStackInSlot(0, CrystalDataAccess.perfect(crystal));
        // Waits until tick 80, then ticks the chamber 250 times by hand and searches output slots
        // 4 through 12 for the mapped item.
        helper.runAtTickTime(80, () -> {
            for (int i = 0; i < 250; i++) single.tick();
            boolean singleProduced = false;
            for (int slot = 4; slot < 13; slot++) {
                singleProduced |= single.inventory().getStackInSlot(slot).is(expected);
            }
            helper.assertTrue(singleProduced, "single chamber produces the mapped mineral");
            // minPos is read here because the placement below needs the structure's corner after
            // the structure is invalidated.
            var multi = MultiblockGameTests.powered(helper, 7);
            var minPos = multi.structure().min();
            // Runs 25 ticks later, then inserts the crystal and ticks the multiblock 190 times
            // before checking output prototype 0.
            helper.runAfterDelay(25, () -> {
                multi.crystals().setStackInSlot(0, CrystalDataAccess.perfect(crystal));
                for (int i = 0; i < 190; i++) multi.tick();
                helper.assertTrue(multi.outputs().prototype(0).is(expected), "multiblock produces the mapped mineral");
                // The structure is invalidated, the primordial block is placed at corner+(1,0,1),
                // and the structure is checked again, so the multiblock takes up the new chamber
                // before the 370 further ticks.
                multi.invalidateStructure();
                helper.getLevel().setBlockAndUpdate(
                        minPos.offset(1, 0, 1),
                        MultiblockContent.PRIMORDIAL.get().defaultBlockState()
                );
                multi.checkStructure();
                for (int i = 0; i < 370; i++) multi.tick();
                boolean oreProduced = false;
                // Scans 128 output prototypes for the natural ore item.
                for (int i = 0; i < 128; i++) {
                    oreProduced |= multi.outputs().prototype(i).is(item(oreId));
                }
                helper.assertTrue(oreProduced, "primordial chamber produces a natural ore block");
                // Success is signalled only inside the nested callbacks, so the test stays open
                // through both delays.
                helper.succeed();
            });
        });
    }

    private static net.minecraft.resources.ResourceLocation id(String value) {
        // parse throws on a malformed id, failing the test at that point.
        return net.minecraft.resources.ResourceLocation.parse(value);
    }

    private static net.minecraft.resources.ResourceLocation profile(String material) {
        return ModContent.id("auto/mineral/c/" + material);
    }

    private static net.minecraft.world.item.Item item(String name) {
        // A missing item throws, so every expected output must be registered.
        return BuiltInRegistries.ITEM.getOptional(id(name)).orElseThrow();
    }
}

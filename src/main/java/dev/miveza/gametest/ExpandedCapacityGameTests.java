/*
 * Game tests that check large configured capacities survive persistence, each running under config
 * values overridden only for the test's duration through with. The receiver test loads a full FE
 * and particle buffer, round-trips it through machine NBT, then reloads the same tag under much
 * lower limits and expects the stock kept but new particles refused. The coil test round-trips a
 * long FE component through the item codec and checks the int capability view is clamped. The
 * enhancement test checks a two-billion boost choice survives save and load.
 */
package dev.miveza.gametest;

import dev.miveza.ModContent;
import dev.miveza.config.MachineSettings;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.tool.CoilEnergy;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class ExpandedCapacityGameTests {
    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void doubledReceiverCapacitySurvivesSaveAndLoweringWithoutOverflow(GameTestHelper helper) {
        LaserMachineBlockEntity host = LaserMachineGameTests.build(helper,
                helper.absolutePos(new BlockPos(12, 8, 12)), LaserKind.RECEIVER, Direction.NORTH);
        with(Map.of(
                MachineSettings.RECEIVER_ENERGY_CAPACITY, 2_048_000_000_000_000_000L,
                MachineSettings.RECEIVER_PARTICLE_CAPACITY, 2_000_000_000L), () -> {
            host.checkStructure();
            // 2,048,000,000,000,000,000 is far above the int range but below Long.MAX_VALUE (about
            // 9.22e18), so the buffer must hold a full long.
            host.energy().load(2_048_000_000_000_000_000L);
            host.particles().load(2_000_000_000L);

            // The tag is saved and reloaded into the same entity, so the values checked afterwards
            // come from NBT restoration; checkStructure runs again after the load.
            CompoundTag saved = host.saveMachine(helper.getLevel().registryAccess());
            host.loadMachine(saved, helper.getLevel().registryAccess());
            host.checkStructure();
            helper.assertTrue(host.energy().stored() == 2_048_000_000_000_000_000L
                    && host.particles().stored() == 2_000_000_000L,
                    "doubled FE and particle stock survives actual machine NBT restoration");
            // With simulate false this is a real insert; at exactly the configured capacity the
            // buffer must accept 0 of 1 FE.
            helper.assertTrue(host.energy().insert(1L, false) == 0L,
                    "full upper-bound FE buffer rejects additional input");

            // This nested call records the outer overrides as its old values, so its finally
            // restores the doubled limits before the outer call restores the originals.
            with(Map.of(
                    MachineSettings.RECEIVER_ENERGY_CAPACITY, 1_000L,
                    MachineSettings.RECEIVER_PARTICLE_CAPACITY, 125_000L), () -> {
                // Reloads the tag saved under the doubled limits while the caps are only 1,000 FE
                // and 125,000 particles.
                host.loadMachine(saved, helper.getLevel().registryAccess());
                host.checkStructure();
                helper.assertTrue(host.energy().stored() == 2_048_000_000_000_000_000L
                                && host.particles().stored() == 2_000_000_000L,
                        "lowering limits retains the full newly supported stock");
                // Even 1 extra particle must be refused, and the over-limit stock must not count
                // as an explosion.
                helper.assertTrue(!host.acceptParticles(1L) && !host.explosionTriggered(),
                        "over-limit old stock refuses new particles without a containment failure");
            });
        });
        helper.succeed();
    }

    @GameTest(template = "empty", batch = "configuration_coil")
    public static void fortyBillionCoilFeRoundTripsThroughRealItemCodec(GameTestHelper helper) {
        with(Map.of(
                MachineSettings.COIL_BASE_CAPACITY, 40_000_000_000L,
                MachineSettings.COIL_CAPACITY_LIMIT, 40_000_000_000L), () -> {
            ItemStack coil = new ItemStack(ModContent.COIL.get());
            // 40,000,000,000 FE is about 18.6 times Integer.MAX_VALUE (2,147,483,647), so it fits
            // only as a long.
            coil.set(ModContent.COIL_FE.get(), 40_000_000_000L);
            // Saving and parsing builds a fresh stack, so the read below sees only what the
            // data-component codec kept.
            ItemStack restored = ItemStack.parse(helper.getLevel().registryAccess(),
                    coil.save(helper.getLevel().registryAccess())).orElseThrow();
            helper.assertTrue(CoilEnergy.read(restored) == 40_000_000_000L,
                    "40G FE survives data-component serialization");
            helper.assertTrue(CoilEnergy.INSTANCE.asEnergyStorage(restored).getEnergyStored() == Integer.MAX_VALUE,
                    "native integer capability remains bounded while long stock is retained");
        });
        helper.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void twoBillionEnhancementChoiceSurvivesPersistence(GameTestHelper helper) {
        with(Map.of(MachineSettings.LASER_BOOST_MAXIMUM, 2_000_000_000L), () -> {
            LaserMachineBlockEntity host = LaserMachineGameTests.build(helper,
                    helper.absolutePos(new BlockPos(8, 3, 8)), LaserKind.ENHANCEMENT, Direction.WEST);
            host.setBoost(2_000_000_000L);
            CompoundTag saved = host.saveMachine(helper.getLevel().registryAccess());
            host.loadMachine(saved, helper.getLevel().registryAccess());
            helper.assertTrue(host.boost() == 2_000_000_000L,
                    "a newly permitted enhancement choice is not truncated by saved-state validation");
        });
        helper.succeed();
    }

    /**
     * Map.of rejects duplicate keys and null values, so each setting appears once. Old values are
     * captured before any change, and the finally restores them even when an assertion throws
     * inside action.
     */
    private static void with(Map<ModConfigSpec.ConfigValue<?>, Object> values, Runnable action) {
        var old = new LinkedHashMap<ModConfigSpec.ConfigValue<?>, Object>();
        values.forEach((k, v) -> old.put(k, k.get()));
        try {
            values.forEach(ExpandedCapacityGameTests::set);
            action.run();
        } finally {
            old.forEach(ExpandedCapacityGameTests::set);
        }
    }

    /**
     * The raw ConfigValue type lets an Object be set without matching the value's generic type.
     * clearCache makes later get calls return the new value instead of a cached one.
     */
    private static void set(ModConfigSpec.ConfigValue value, Object newValue) {
        value.set(newValue);
        value.clearCache();
    }
}

/*
 * Game tests that temporarily change machine settings, build laser machines in the empty template
 * and check how they react: old values kept in the running world's cache, clamping of malformed
 * saves, the burst multiplier, lowered capacities, the core threshold, emitter range and the beam
 * limit, boost slider checks, and the explosion radius. Every override goes through with, which
 * records the current values, applies the new ones with their caches cleared, runs the body and
 * restores the recorded values in a finally block, so a failed assertion does not leave changed
 * settings for later tests in the same batch.
 */
package dev.miveza.gametest;

import dev.miveza.api.LaserEvents;
import dev.miveza.config.MachineSettings;
import dev.miveza.laser.LaserExplosion;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Prefixing is switched off, so the template name laser_empty is used as written instead of being
 * combined with the class name.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserConfigurationGameTests {
    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void worldRestartSettingsKeepOldCacheUntilTheWorldLifecycleResetsIt(GameTestHelper h) {
        // This test sets and restores the value itself instead of using with, because with clears
        // the cache at once and would hide the caching being checked.
        ModConfigSpec.IntValue setting = MachineSettings.EXPLOSION_RADIUS;
        int old = setting.get();
        try {
            // The new value always differs from the current one: if the old value is 20 it becomes
            // 21, otherwise it becomes 20.
            setting.set(old == 20 ? 21 : 20);
            // After set alone, get still returns the cached old value, which is what this
            // assertion expects.
            h.assertTrue(setting.get() == old, "WORLD changes leave running-world cached values intact");
            MachineSettings.SPEC.resetCaches(ModConfigSpec.RestartType.WORLD);
            h.assertTrue(setting.get() == (old == 20 ? 21 : 20), "next-world cache reset adopts saved configuration");
        } finally {
            // Restore the value and clear the cache even when an assertion throws, so later tests
            // read the original radius.
            setting.set(old);
            setting.clearCache();
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void raisingLimitsDoesNotLegitimizeMalformedLegacyStock(GameTestHelper h) {
        with(Map.of(
                MachineSettings.LASER_MACHINE_ENERGY_CAPACITY, 2_000_000_000L,
                MachineSettings.RECEIVER_PARTICLE_CAPACITY, 250_000L), () -> {
            LaserMachineBlockEntity host = LaserMachineGameTests.build(
                    h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.EMITTER, Direction.WEST);
            var tag = host.saveMachine(h.getLevel().registryAccess());
            // Both capacity keys are removed and the stock is set to Long.MAX_VALUE, so the tag is
            // a malformed save with no recorded bounds. The assertions expect energy to be cut to
            // 1_000_000_000 and particles to 125_000, even though the limits in force are
            // 2_000_000_000 and 250_000.
            tag.remove("EnergyCapacity");
            tag.remove("ParticleCapacity");
            tag.putLong("Energy", Long.MAX_VALUE);
            tag.putLong("Particles", Long.MAX_VALUE);
            host.loadMachine(tag, h.getLevel().registryAccess());
            h.assertTrue(host.energy().capacity() == 2_000_000_000L
                            && host.energy().stored() == 1_000_000_000L,
                    "raised limit leaves malformed old energy clamped to its historical save bound");
            h.assertTrue(host.particles().stored() == 125_000L,
                    "raised limit cannot mint old particles");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void configuredBurstMultiplierIsPaidAndUsedInTheRealOpticalPath(GameTestHelper h) {
        with(Map.of(MachineSettings.LASER_BURST_MULTIPLIER, 3), () -> {
            LaserMachineBlockEntity emitter = LaserMachineGameTests.build(
                    h, h.absolutePos(new BlockPos(3, 5, 10)), LaserKind.EMITTER, Direction.WEST);
            LaserMachineBlockEntity burst = LaserMachineGameTests.build(
                    h, h.absolutePos(new BlockPos(9, 2, 10)), LaserKind.BURST, Direction.WEST);
            // Both structures are checked before the pulse, so the emitter and the burst machine
            // have been evaluated when processEmitter runs.
            emitter.checkStructure();
            burst.checkStructure();
            emitter.energy().load(100_000L);
            burst.setExtremeLightning(64L);

            LaserNetwork.processEmitter(emitter);
            // Worked case: 100_000 FE × multiplier 3 = 300_000 power at the burst machine. The
            // emitter's whole store and all 64 extreme lightning are expected to be used up by
            // this one pulse.
            h.assertTrue(burst.currentPower() == 300_000L
                            && emitter.energy().stored() == 0L
                            && burst.extremeLightning() == 0L,
                    "real pulse matrix multiplies by configured three and pays one batch");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void lowerLaserCapacityRetainsOldEnergyAndNeverInsertsNegative(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(8, 3, 8));
        LaserMachineBlockEntity old = LaserMachineGameTests.build(h, pos, LaserKind.EMITTER, Direction.WEST);
        old.energy().load(200L);
        // The tag is saved under the default capacity, before the 100 FE override, so it holds 200
        // FE that is above the later limit.
        var tag = old.saveMachine(h.getLevel().registryAccess());
        with(Map.of(MachineSettings.LASER_MACHINE_ENERGY_CAPACITY, 100L), () -> {
            // A new entity is built and loaded from the tag, so its capacity comes from the
            // overridden setting and not from the old entity.
            LaserMachineBlockEntity restored = new LaserMachineBlockEntity(pos, old.getBlockState());
            restored.setLevel(h.getLevel());
            restored.loadMachine(tag, h.getLevel().registryAccess());
            h.assertTrue(restored.energy().capacity() == 100L && restored.energy().stored() == 200L,
                    "new operating limit keeps previously stored FE");
            // With 200 stored over a capacity of 100, insert must return 0 for both flag values
            // instead of a negative amount.
            h.assertTrue(restored.energy().insert(5L, true) == 0L
                            && restored.energy().insert(5L, false) == 0L,
                    "above-capacity insertion is zero, never negative");
            // The save and load round trip checks that stock above the limit keeps its value. Then
            // extracting 150 leaves 50, so an insert of 80 takes only 50 and reaches the capacity
            // of 100.
            CompoundTag again = restored.saveMachine(h.getLevel().registryAccess());
            restored.loadMachine(again, h.getLevel().registryAccess());
            h.assertTrue(restored.energy().stored() == 200L
                            && restored.energy().extract(150L, false) == 150L
                            && restored.energy().insert(80L, false) == 50L,
                    "extraction and later insert honor reduced capacity");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void receiverCapacityReductionPreservesParticlesWithoutNewExplosion(GameTestHelper h) {
        BlockPos pos = h.absolutePos(new BlockPos(14, 12, 14));
        LaserMachineBlockEntity old = LaserMachineGameTests.build(h, pos, LaserKind.RECEIVER, Direction.WEST);
        old.checkStructure();
        old.particles().load(200L);
        var tag = old.saveMachine(h.getLevel().registryAccess());
        with(Map.of(MachineSettings.RECEIVER_PARTICLE_CAPACITY, 100L,
                MachineSettings.RECEIVER_ENERGY_CAPACITY, 1_000L), () -> {
            // The old entity is removed and the restored one is put at the same position, so that
            // checkStructure and acceptParticles act on the entity the level actually holds.
            h.getLevel().removeBlockEntity(pos);
            LaserMachineBlockEntity restored = new LaserMachineBlockEntity(pos, old.getBlockState());
            h.getLevel().setBlockEntity(restored);
            restored.loadMachine(tag, h.getLevel().registryAccess());
            restored.checkStructure();
            h.assertTrue(restored.formed()
                            && restored.particles().capacity() == 100L
                            && restored.particles().stored() == 200L,
                    "charged containment keeps old particle stock above a new limit");
            // With 200 stored over a limit of 100, even one more particle is refused, and the
            // assertion expects that no explosion is triggered.
            h.assertTrue(!restored.acceptParticles(1L)
                            && !restored.explosionTriggered()
                            && restored.particles().stored() == 200L,
                    "lowering the limit cannot cause a new overflow explosion");
            h.assertTrue(restored.energy().capacity() == 1_000L,
                    "receiver output capacity is configurable independently");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void configuredCoreGateChecksActualIncomingBatch(GameTestHelper h) {
        LaserMachineBlockEntity core = LaserMachineGameTests.build(
                h, h.absolutePos(new BlockPos(8, 4, 8)), LaserKind.CORE, Direction.WEST);
        core.checkStructure();
        with(Map.of(MachineSettings.CORE_ACTIVATION_THRESHOLD, 2_000_000_000L), () -> {
            // 1_000_000_000 is below the 2_000_000_000 threshold and leaves no remainder. The next
            // call sends exactly the threshold and must activate the core, so the check includes
            // the bound.
            core.acceptCore(1_000_000_000L, Direction.EAST, h.getLevel().getGameTime());
            h.assertTrue(core.coreRemainder() == 0L,
                    "below configured activation threshold creates no paid remainder");
            core.acceptCore(2_000_000_000L, Direction.EAST, h.getLevel().getGameTime());
            h.assertTrue(core.coreRemainder() == 2_000_000_000L,
                    "threshold equality activates the core");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void configuredEmitterRangeAndSoftLimitAreEnforced(GameTestHelper h) {
        LaserMachineBlockEntity emitter = LaserMachineGameTests.build(
                h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.EMITTER, Direction.WEST);
        emitter.checkStructure();
        emitter.energy().load(1_000_000L);
        with(Map.of(MachineSettings.LASER_EMITTER_RANGE, 2), () -> {
            LaserNetwork.processEmitter(emitter);
            h.assertTrue(!emitter.segments().isEmpty()
                            && emitter.segments().getFirst().end().distanceTo(
                            emitter.segments().getFirst().start()) == 2.0,
                    "emitter ray uses configured range");
        });
        // The amount is read after the first pulse, which may already have used some energy, so
        // the second assertion compares against what was left after it.
        long before = emitter.energy().stored();
        // A 1 FE beam limit is far below the stored energy. The emitter is expected to stop with
        // zero power and leave its store untouched.
        with(Map.of(MachineSettings.LASER_MAX_BEAM_FE, 1L), () -> {
            LaserNetwork.processEmitter(emitter);
            h.assertTrue(emitter.currentPower() == 0L && emitter.energy().stored() == before,
                    "over-limit source is stopped before paying FE");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void enhancementChoiceAcceptsConfiguredRangeAndRejectsInvalidSteps(GameTestHelper h) {
        LaserMachineBlockEntity host = LaserMachineGameTests.build(
                h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.ENHANCEMENT, Direction.WEST);
        // These settings allow 5, 15, 25 and 35. 26 is not on a step and 45 is above the maximum,
        // so both are refused and the boost stays at 25.
        with(Map.of(MachineSettings.LASER_BOOST_MINIMUM, 5L,
                MachineSettings.LASER_BOOST_MAXIMUM, 35L,
                MachineSettings.LASER_BOOST_STEP, 10L), () -> {
            host.setBoost(25L);
            h.assertTrue(host.boost() == 25L, "configured low enhancement value is accepted");
            host.setBoost(26L);
            h.assertTrue(host.boost() == 25L, "non-step values cannot bypass slider validation");
            host.setBoost(45L);
            h.assertTrue(host.boost() == 25L, "above configured maximum cannot be selected");
        });
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "configuration_laser")
    public static void explosionEventStartsWithConfiguredSphericalRadius(GameTestHelper h) {
        LaserMachineBlockEntity host = LaserMachineGameTests.build(
                h, h.absolutePos(new BlockPos(14, 12, 14)), LaserKind.RECEIVER, Direction.WEST);
        host.checkStructure();
        host.particles().load(1L);
        // A one-element array lets the lambda record the radius. −1 means the event never arrived.
        int[] radius = {-1};
        Consumer<LaserEvents.BeforeExplosion> listener = event -> {
            // The listener is on the global event bus, so it only acts on the event from this
            // test's receiver.
            if (event.position.equals(host.getBlockPos())) {
                radius[0] = event.radiusBlocks();
                // Cancelling stops the explosion, so the test checks the radius without destroying
                // anything. explosionTriggered is then expected to stay false.
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(listener);
        try {
            with(Map.of(MachineSettings.EXPLOSION_RADIUS, 20), () -> LaserExplosion.trigger(host));
        } finally {
            // The listener is removed in a finally block so it cannot catch explosions from later
            // tests.
            NeoForge.EVENT_BUS.unregister(listener);
        }
        h.assertTrue(radius[0] == 20 && !host.explosionTriggered(),
                "configuration is supplied to the cancellable spherical explosion event");
        h.succeed();
    }

    /**
     * The old values are recorded before any override is applied, then written back in a finally
     * block even if the action throws. with does not call succeed; each test does that after it
     * returns.
     */
    private static void with(Map<ModConfigSpec.ConfigValue<?>, Object> values, Runnable action) {
        LinkedHashMap<ModConfigSpec.ConfigValue<?>, Object> old = new LinkedHashMap<>();
        values.forEach((value, ignored) -> old.put(value, value.get()));
        try {
            values.forEach(LaserConfigurationGameTests::set);
            action.run();
        } finally {
            old.forEach(LaserConfigurationGameTests::set);
        }
    }

    /**
     * Raw types let one method pass a value of any type to set on a ConfigValue of any type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void set(ModConfigSpec.ConfigValue value, Object object) {
        value.set(object);
        // Clearing the cache makes the next get return the new value at once, without waiting for
        // a restart-type reset.
        value.clearCache();
    }
}

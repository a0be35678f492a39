/*
 * Game tests for transcendent crystals burned as fuel in a laser receiver's sealed fuel input.
 * Each test builds a structured receiver holding two crystals, feeds it particles, and drives
 * `ParticleConversion.tick` directly. The assertions check crystal consumption, the remaining fuel
 * window, particles left, FE stored and the fractional processing credit. One test covers a full
 * 100-tick window and the start of the next one. The other shows that missing particles or missing
 * FE space charge nothing, and that a paid window survives a save/load round trip. Both reset the
 * particles and disable the receiver in `finally`.
 */
package dev.miveza.gametest;

import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.ParticleConversion;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class TranscendentFuelGameTests {
    /**
     * FE produced per converted particle; expected energy totals are whole multiples of this
     * value.
     */
    private static final long FE_PER_PARTICLE = 2_048_000_000_000L;

    private static LaserMachineBlockEntity receiver(GameTestHelper h) {
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("overload_sim:transcendent_crystal")).orElseThrow();
        // The receiver sits at a fixed offset inside the empty template, and `checkStructure` runs
        // before fuel is inserted.
        LaserMachineBlockEntity receiver = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 2, 8)),
                LaserKind.RECEIVER, Direction.NORTH);
        receiver.checkStructure();
        h.assertTrue(receiver.fuelInput().insertItem(0, new ItemStack(item, 2), false).isEmpty(),
                "crystal is accepted by the existing sealed fuel input");
        return receiver;
    }

    @GameTest(template = "laser_empty")
    public static void crystalPaysOneItemForOneHundredEffectiveParticleTicks(GameTestHelper h) {
        var receiver = receiver(h);
        try {
            // 1_250 particles cover the 1_220 converted in the first window plus the 12 used on
            // tick 101.
            receiver.particles().load(1_250L);
            for (var tick = 0; tick < 100; tick++) {
                ParticleConversion.tick(receiver);
            }
            h.assertTrue(receiver.fuelInput().getStackInSlot(0).getCount() == 1 && receiver.fuelRemaining() == 0,
                    "one crystal funds exactly 100 effective ticks");
            // 1_250 − 30 = 1_220 particles converted, and 1_220 × 2_048_000_000_000 =
            // 2_498_560_000_000_000 FE.
            h.assertTrue(receiver.particles().stored() == 30L
                            && receiver.energy().stored() == 2_498_560_000_000_000L
                            && receiver.fuelProcessingCredit() == 7_200_000_000_000L,
                    "100 effective ticks at 0.125P per twenty-tick batch convert 1220 whole particles and preserve the fraction");

            // Tick 101 takes the second crystal and converts 12 particles (30 → 18), adding 12 ×
            // 2_048_000_000_000 = 24_576_000_000_000 FE.
            ParticleConversion.tick(receiver);
            h.assertTrue(receiver.fuelInput().getStackInSlot(0).isEmpty()
                            && receiver.fuelRemaining() == 99
                            && receiver.particles().stored() == 18L
                            && receiver.energy().stored() == 2_523_136_000_000_000L,
                    "tick 101 pays for the next crystal window once");
        } finally {
            // Resetting particles and disabling the receiver in `finally` runs even when an
            // assertion throws.
            receiver.particles().load(0L);
            receiver.setEnabled(false);
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void crystalWindowPausesAndSurvivesReloadWithoutRenewal(GameTestHelper h) {
        var receiver = receiver(h);
        try {
            ParticleConversion.tick(receiver);
            h.assertTrue(receiver.fuelInput().getStackInSlot(0).getCount() == 2 && receiver.fuelRemaining() == 0,
                    "missing particles consume no crystal");

            receiver.particles().load(125L);
            // This leaves one FE less than a single particle's output free, so no particle can be
            // converted.
            receiver.energy().load(receiver.energy().capacity() - FE_PER_PARTICLE + 1L);
            ParticleConversion.tick(receiver);
            h.assertTrue(receiver.fuelInput().getStackInSlot(0).getCount() == 2
                            && receiver.particles().stored() == 125L,
                    "insufficient FE space consumes neither crystal nor particle");

            receiver.energy().load(0L);
            ParticleConversion.tick(receiver);
            // A save and reload followed by `checkStructure` must keep the window paid on the
            // previous tick.
            CompoundTag saved = receiver.saveMachine(h.getLevel().registryAccess());
            receiver.loadMachine(saved, h.getLevel().registryAccess());
            receiver.checkStructure();
            ParticleConversion.tick(receiver);
            // Two paid ticks convert 125 − 101 = 24 particles, giving 24 × 2_048_000_000_000 =
            // 49_152_000_000_000 FE, while the window falls from 99 to 98 with no new crystal
            // taken.
            h.assertTrue(receiver.fuelInput().getStackInSlot(0).getCount() == 1
                            && receiver.fuelRemaining() == 98
                            && receiver.particles().stored() == 101L
                            && receiver.energy().stored() == 49_152_000_000_000L
                            && receiver.fuelProcessingCredit() == 4_240_000_000_000L,
                    "reload retains the paid crystal window without charging or resetting it");
        } finally {
            receiver.particles().load(0L);
            receiver.setEnabled(false);
        }
        h.succeed();
    }
}

/*
 * Game tests that drive ParticleConversion.tick directly on a receiver laser machine and check
 * particles, energy, fuel count, remaining fuel time and processing credit afterward. Each test
 * builds the same stocked receiver through receiver(h). Some tests then register a
 * BeforeParticleConversion listener that cancels, reenters or shrinks the conversion, and each
 * removes that listener in a finally block so it cannot leak into later ticks. The last test edits
 * saved machine data to check that an old paid fuel window carries over after loading.
 */
package dev.miveza.gametest;

import dev.miveza.ModContent;
import dev.miveza.api.LaserEvents;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.ParticleConversion;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, the template "laser_empty" is looked up by that name alone rather than with
 * this class's name in front.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class ParticleThroughputGameTests {
  /**
   * Builds a north-facing receiver at relative (8, 2, 8) and validates its structure before
   * seeding it. It starts with 100 stored particles and two TRANSCENDENT items in fuel slot 0, but
   * no active fuel, credit or energy.
   */
  private static LaserMachineBlockEntity receiver(GameTestHelper h) {
    LaserMachineBlockEntity receiver = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 2, 8)),
        LaserKind.RECEIVER, Direction.NORTH);
    receiver.checkStructure();
    receiver.particles().load(100L);
    receiver.fuelInput().insertItem(0, new ItemStack(ModContent.TRANSCENDENT.get(), 2), false);
    return receiver;
  }

  @GameTest(template = "laser_empty")
  public static void cancellationPreservesFullBatchAndFractionalQuota(GameTestHelper h) {
    LaserMachineBlockEntity receiver = receiver(h);
    // Matches on block position so only this test's receiver is cancelled, not other machines
    // posting the same event.
    Consumer<LaserEvents.BeforeParticleConversion> cancel = event -> {
      if (event.position.equals(receiver.getBlockPos())) {
        event.setCanceled(true);
      }
    };
    NeoForge.EVENT_BUS.addListener(cancel);
    try {
      ParticleConversion.tick(receiver);
      // A cancelled event must leave every counter untouched, including the fractional processing
      // credit.
      h.assertTrue(
          receiver.particles().stored() == 100L && receiver.energy().stored() == 0L
              && receiver.fuelProcessingCredit() == 0L && receiver.fuelRemaining() == 0
              && receiver.fuelInput().getStackInSlot(0).getCount() == 2,
          "cancelled throughput consumes no item, particle or fractional quota");
    } finally {
      NeoForge.EVENT_BUS.unregister(cancel);
    }

    // With the listener gone, one uncancelled tick converts a single 12-particle batch: 100 - 12 =
    // 88. The energy 24_576_000_000_000 is 12 × 2_048_000_000_000, the per-particle yield checked
    // in the reduced-batch test.
    ParticleConversion.tick(receiver);
    h.assertTrue(
        receiver.particles().stored() == 88L && receiver.energy().stored() == 24_576_000_000_000L
            && receiver.fuelRemaining() == 99 && receiver.fuelProcessingCredit() == 2_120_000_000_000L,
        "retry settles precisely one twelve-particle batch");
    // Empties and disables the machine so it does nothing further after the test passes.
    receiver.particles().load(0L);
    receiver.setEnabled(false);
    h.succeed();
  }

  @GameTest(template = "laser_empty")
  public static void conversionCallbackCannotReenterThePaidClock(GameTestHelper h) {
    LaserMachineBlockEntity receiver = receiver(h);
    AtomicInteger callbacks = new AtomicInteger();
    Consumer<LaserEvents.BeforeParticleConversion> reenter = event -> {
      // The counter allows only one nested tick, which bounds the recursion even if the guard in
      // ParticleConversion failed.
      if (event.position.equals(receiver.getBlockPos()) && callbacks.incrementAndGet() == 1) {
        ParticleConversion.tick(receiver);
      }
    };
    NeoForge.EVENT_BUS.addListener(reenter);
    try {
      ParticleConversion.tick(receiver);
    } finally {
      NeoForge.EVENT_BUS.unregister(reenter);
    }
    // callbacks == 1 shows the nested tick posted no second event. The totals equal exactly one
    // batch, and one fuel item was taken from the stack of two.
    h.assertTrue(
        callbacks.get() == 1 && receiver.particles().stored() == 88L
            && receiver.energy().stored() == 24_576_000_000_000L && receiver.fuelRemaining() == 99
            && receiver.fuelInput().getStackInSlot(0).getCount() == 1,
        "one event and one paid conversion despite callback reentry");
    receiver.particles().load(0L);
    receiver.setEnabled(false);
    h.succeed();
  }

  @GameTest(template = "laser_empty")
  public static void reducedParticleBatchCannotKeepTheOriginalBatchYield(GameTestHelper h) {
    LaserMachineBlockEntity receiver = receiver(h);
    Consumer<LaserEvents.BeforeParticleConversion> reduce = event -> {
      if (event.position.equals(receiver.getBlockPos())) {
        // Shrinks the pending batch from 12 to 1 particle before it is settled.
        event.setParticles(1L);
      }
    };
    NeoForge.EVENT_BUS.addListener(reduce);
    try {
      ParticleConversion.tick(receiver);
    } finally {
      NeoForge.EVENT_BUS.unregister(reduce);
    }
    // Energy drops to one twelfth of the full batch, 24_576_000_000_000 / 12, so the yield follows
    // the reduced count.
    h.assertTrue(
        receiver.particles().stored() == 99L && receiver.energy().stored() == 2_048_000_000_000L,
        "reducing a twelve-particle transaction to one also caps its yield to one particle");
    receiver.particles().load(0L);
    receiver.setEnabled(false);
    h.succeed();
  }

  @GameTest(template = "laser_empty")
  public static void oldPaidIntervalWindowUsesNewRateWithoutRenewingItsItem(GameTestHelper h) {
    LaserMachineBlockEntity receiver = receiver(h);
    // Replaces the fuel with two netherite blocks so the saved ActiveFuel entry can point at that
    // item.
    receiver.fuelInput().setStackInSlot(0, new ItemStack(Items.NETHERITE_BLOCK, 2));
    CompoundTag saved = receiver.saveMachine(h.getLevel().registryAccess());
    saved.putString("ActiveFuel", "overload_sim:netherite_block");
    saved.putInt("FuelRemaining", 72);
    saved.putInt("ParticleRemaining", 12);
    // Removing the credit key makes the load take the path used for data saved without that field.
    saved.remove("FuelProcessingCredit");
    receiver.loadMachine(saved, h.getLevel().registryAccess());
    receiver.checkStructure();

    ParticleConversion.tick(receiver);
    // The existing window counts down from 72 to 71 and consumes no new item. Credit starts at
    // 16_000_000_000 and no energy is produced yet.
    h.assertTrue(
        receiver.fuelRemaining() == 71 && receiver.particleRemaining() == 639
            && receiver.fuelProcessingCredit() == 16_000_000_000L
            && receiver.fuelInput().getStackInSlot(0).getCount() == 2 && receiver.energy().stored() == 0L,
        "old paid duration survives migration and starts only the new exact rate credit");

    // A save and load round trip in between must not reset the credit.
    CompoundTag next = receiver.saveMachine(h.getLevel().registryAccess());
    receiver.loadMachine(next, h.getLevel().registryAccess());
    receiver.checkStructure();
    ParticleConversion.tick(receiver);
    // The second tick adds another 16_000_000_000 of credit (32_000_000_000 total) and lowers both
    // countdowns by one.
    h.assertTrue(receiver.fuelRemaining() == 70 && receiver.particleRemaining() == 638
        && receiver.fuelProcessingCredit() == 32_000_000_000L,
        "save/reload keeps the fractional processing capacity and its countdown");
    receiver.particles().load(0L);
    receiver.setEnabled(false);
    h.succeed();
  }
}

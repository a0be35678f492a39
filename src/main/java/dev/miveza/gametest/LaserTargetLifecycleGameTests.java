/*
 * GameTests checking that a laser emitter's registered target gets acceptance callbacks carrying
 * the emitter's position, identity, energy and batch time, and gets exactly one deactivation when
 * that path ends. A path can end by disabling, removing, blocking or reentrant removal. Each test
 * builds a powered emitter with source(), places a fixture block five cells east of its center and
 * registers a TargetProbe under that block's id. It then drives LaserNetwork.processEmitter or
 * source.tick() and inspects the probe's recorded lists. Every test body disables the source again
 * in a finally block, so a failed assertion does not leave the beam running.
 */
package dev.miveza.gametest;

import dev.miveza.ModContent;
import dev.miveza.api.LaserExtensions;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim") @PrefixGameTestTemplate(false)
public final class LaserTargetLifecycleGameTests {
	/**
	 * Builds the emitter facing west, forms its structure and preloads 4,000,000 energy so the
	 * first processEmitter call can pay for a pulse; formation is asserted here so a structure
	 * problem is reported before any pulse assertion.
	 */
	private static LaserMachineBlockEntity source(GameTestHelper h) {
		var source = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(4, 5, 8)), LaserKind.EMITTER, Direction.WEST);
		source.checkStructure();
		source.energy().load(4_000_000L);
		h.assertTrue(source.formed(), "lifecycle fixture emitter forms before its first paid pulse");
		return source;
	}

	/**
	 * Target cell is five blocks east of the emitter center; assertSource checks callback contexts
	 * against this same cell.
	 */
	private static BlockPos targetPosition(LaserMachineBlockEntity source) {
		return source.center().east(5);
	}

	/**
	 * Places the named fixture block at the target cell and registers a new probe under that
	 * block's id. The air check catches an id absent from the block registry, whose lookup yields
	 * the default air block.
	 */
	private static TargetProbe target(GameTestHelper h, LaserMachineBlockEntity source, String fixtureId) {
		var position = targetPosition(source);
		var id = ModContent.id(fixtureId);
		var block = BuiltInRegistries.BLOCK.get(id);
		h.assertTrue(!block.defaultBlockState().isAir(), "a dedicated GameTest block exists for " + fixtureId);
		h.getLevel().setBlockAndUpdate(position, block.defaultBlockState());
		var probe = new TargetProbe(h, position);
		LaserExtensions.registerTarget(id, probe);
		return probe;
	}

	/**
	 * Records every accepted and deactivated context for its own cell only; onAccept lets a test
	 * run code from inside the acceptance callback.
	 */
	private static final class TargetProbe implements LaserExtensions.LaserTarget {
		private final GameTestHelper helper;
		private final BlockPos position;
		private final List<LaserExtensions.TargetContext> accepted = new ArrayList<>();
		private final List<LaserExtensions.TargetContext> deactivated = new ArrayList<>();
		/**
		 * No-op by default; tests replace it to remove the source while acceptance is still in
		 * progress.
		 */
		private Runnable onAccept = () -> {};

		private TargetProbe(GameTestHelper helper, BlockPos position) {
			this.helper = helper;
			this.position = position;
		}

		@Override
		public boolean accept(LaserExtensions.TargetContext context) {
			// Contexts from another level or cell are refused with false and not recorded, so the
			// lists count only this cell's callbacks.
			if (context.level() != helper.getLevel() || !context.position().equals(position))
				return false;
			accepted.add(context);
			onAccept.run();
			return true;
		}

		@Override
		public void deactivate(LaserExtensions.TargetContext context) {
			if (context.level() != helper.getLevel() || !context.position().equals(position))
				return;
			deactivated.add(context);
		}
	}

	/**
	 * Requires the context to name the controller's block position and identity, the probe's cell,
	 * and EAST as the incoming beam direction.
	 */
	private static void assertSource(GameTestHelper h, LaserMachineBlockEntity source, LaserExtensions.TargetContext context) {
		h.assertTrue(source.getBlockPos().equals(context.source()) && source.identity().equals(context.sourceIdentity()),
				"target lifecycle carries the emitter controller position and persistent UUID");
		h.assertTrue(context.position().equals(targetPosition(source))
						&& context.incoming() == Direction.EAST,
				"target lifecycle retains the actual target cell and beam direction");
	}

	/**
	 * A registered modifier block sits in front of the target; the probe therefore
	 * observes the doubled pulse together with its source metadata.
	 */
	@GameTest(template = "laser_empty")
	public static void multipliedBeamTargetReceivesItsActualEmitterIdentity(GameTestHelper h) {
		var source = source(h);
		var probe = target(h, source, "test_refined_block");
		// Multiplier sits at east(3), between the emitter center and the target at east(5), so the
		// beam crosses it first.
		var multiplierPos = source.center().east(3);
		var multiplierId = ModContent.id("test_raw_block_other");
		h.getLevel().setBlockAndUpdate(multiplierPos,
				BuiltInRegistries.BLOCK.get(multiplierId).defaultBlockState());
		// Doubles energy only at this exact level and cell and keeps the range; returning null
		// leaves every other position unmodified.
		LaserExtensions.registerModifier(multiplierId, modifierContext ->
				modifierContext.level() == h.getLevel()
						&& modifierContext.position().equals(multiplierPos)
						? new LaserExtensions.ModifierResult(modifierContext.energy() * 2L, modifierContext.range())
						: null);
		try {
			LaserNetwork.processEmitter(source);
			h.assertTrue(probe.accepted.size() == 1,
					"real optical traversal reaches the registered target after its multiplier");
			var context = probe.accepted.getFirst();
			assertSource(h, source, context);
			// Expecting 200,000 means the emitter's own pulse is 100,000 before the multiplier
			// doubles it.
			h.assertTrue(context.energy() == 200_000L
							&& context.batchTick() == h.getLevel().getGameTime(),
					"the target sees the doubled paid pulse and its actual server batch time");
			// Disabling must deliver the deactivation synchronously, since the next assertion runs
			// with no tick in between.
			source.setEnabled(false);
			h.assertTrue(probe.deactivated.size() == 1,
					"stopping the multiplied path revokes the target once");
			assertSource(h, source, probe.deactivated.getFirst());
		} finally {
			// Repeating the disable is harmless after a passed run, because the next test shows a
			// second stop adds no callback.
			source.setEnabled(false);
		}
		h.succeed();
	}

	@GameTest(template = "laser_empty")
	public static void switchingSourceOffRevokesTheAcceptedTargetExactlyOnce(GameTestHelper h) {
		var source = source(h);
		var probe = target(h, source, "test_cold_block");
		try {
			LaserNetwork.processEmitter(source);
			h.assertTrue(probe.accepted.size() == 1
							&& probe.deactivated.isEmpty(),
					"the initial paid pulse remains active");
			source.setEnabled(false);
			h.assertTrue(probe.deactivated.size() == 1
							&& source.segments().isEmpty(),
					"source stop immediately revokes the target and clears the beam");
			// A second disable followed by unregister must leave the deactivation count at one.
			source.setEnabled(false);
			LaserNetwork.unregister(source);
			h.assertTrue(probe.deactivated.size() == 1,
					"repeated stop and cleanup never revoke the same accepted path twice");
			assertSource(h, source, probe.deactivated.getFirst());
		} finally {
			source.setEnabled(false);
		}
		h.succeed();
	}

	@GameTest(template = "laser_empty")
	public static void removingSourceRevokesTheAcceptedTargetImmediately(GameTestHelper h) {
		var source = source(h);
		var probe = target(h, source, "test_conflict_block_a");
		try {
			LaserNetwork.processEmitter(source);
			h.assertTrue(probe.accepted.size() == 1,
					"the target received one paid source pulse");
			// Replacing the controller block with air removes its block entity; revocation must
			// already have happened when this call returns.
			h.getLevel().setBlockAndUpdate(source.getBlockPos(), Blocks.AIR.defaultBlockState());
			h.assertTrue(source.isRemoved() && probe.deactivated.size() == 1,
					"real controller removal revokes its target before another tick");
			// Node cleanup after removal must not revoke a second time.
			LaserNetwork.unregister(source);
			h.assertTrue(probe.deactivated.size() == 1,
					"the removal and node cleanup callbacks do not duplicate revocation");
			assertSource(h, source, probe.deactivated.getFirst());
		} finally {
			source.setEnabled(false);
		}
		h.succeed();
	}

	/**
	 * Defers the fixture by one tick whenever the server game time falls on a
	 * twenty-tick boundary.
	 */
	@GameTest(template = "laser_empty")
	public static void blockingAnAcceptedPathRevokesItsTargetOnTheNextSourceTick(GameTestHelper h) {
		// When game time is a multiple of 20, the whole method is rescheduled one tick later with
		// the same helper, so the fixture is built only once.
		if (h.getLevel().getGameTime() % 20L == 0L) {
			h.runAfterDelay(1L, () -> blockingAnAcceptedPathRevokesItsTargetOnTheNextSourceTick(h));
			return;
		}
		var source = source(h);
		var probe = target(h, source, "test_conflict_block_b");
		try {
			LaserNetwork.processEmitter(source);
			h.assertTrue(probe.accepted.size() == 1,
					"a clear path reaches the target");
			// Stone placed at east(3) lies between the emitter center and the target.
			var obstacle = source.center().east(3);
			h.getLevel().setBlockAndUpdate(obstacle, Blocks.STONE.defaultBlockState());
			// A source tick, rather than processEmitter, has to detect the new collision, clear
			// the segments and revoke.
			source.tick();
			h.assertTrue(probe.deactivated.size() == 1
							&& source.segments().isEmpty(),
					"a new collision invalidates the retained path and revokes the target immediately");
			// Revocation must leave the obstacle in place.
			h.assertTrue(h.getLevel().getBlockState(obstacle).is(Blocks.STONE),
					"path revocation preserves the blocking player's block");
			// A second tick on the already cleared path must not add another deactivation.
			source.tick();
			h.assertTrue(probe.deactivated.size() == 1,
					"an already invalidated path does not revoke on every later tick");
		} finally {
			source.setEnabled(false);
		}
		h.succeed();
	}

	/**
	 * Timeout of 60 ticks leaves room for the callback at tick 35.
	 */
	@GameTest(template = "laser_empty", timeoutTicks = 60)
	public static void continuousTwentyTickRenewalDoesNotDeactivateTheSameTarget(GameTestHelper h) {
		var source = source(h);
		var probe = target(h, source, "test_ambiguous_block");
		LaserNetwork.processEmitter(source);
		// Batch tick of the first pulse, used as the baseline for renewal.
		var initialBatch = h.getLevel().getGameTime();
		h.assertTrue(probe.accepted.size() == 1,
				"the target has an initial accepted path before renewal");
		// Runs 35 ticks after the first pulse, so an explicit pulse here has batch time about
		// initialBatch + 35, which meets the initialBatch + 20 requirement.
		h.runAtTickTime(35L, () -> {
			try {
				LaserNetwork.processEmitter(source);
					// At least two acceptances are required, one of them at least twenty ticks
					// after the first batch, whether from source ticks or the explicit call.
					h.assertTrue(probe.accepted.size() >= 2
									&& probe.accepted.stream().anyMatch(context ->
											context.batchTick() >= initialBatch + 20L),
							"real source ticks and a later paid batch renew the same target after twenty ticks");
				h.assertTrue(probe.deactivated.isEmpty(),
						"continuous paid batches never send a stop callback between renewals");
				// Only this stop may produce the single deactivation.
				source.setEnabled(false);
				h.assertTrue(probe.deactivated.size() == 1,
						"the final stop revokes the continuously renewed source exactly once");
			} finally {
				source.setEnabled(false);
			}
			h.succeed();
		});
	}

	/**
	 * A target callback reenters and removes the very source whose first path is being
	 * accepted. The aborted path must not be published or leave any current power behind.
	 */
	@GameTest(template = "laser_empty")
	public static void reentrantRemovalDuringFirstAcceptanceRevokesWithoutPublishingTheBeam(GameTestHelper h) {
		var source = source(h);
		var probe = target(h, source, "test_denied_block");
		// Removal happens inside accept, while processEmitter is still computing the first path.
		probe.onAccept = () -> h.getLevel().setBlockAndUpdate(source.getBlockPos(), Blocks.AIR.defaultBlockState());
		try {
			LaserNetwork.processEmitter(source);
			h.assertTrue(probe.accepted.size() == 1 && source.isRemoved(),
					"the target callback removes the emitter while its first path is still being computed");
			// The aborted path must leave no segments and zero current power, besides revoking
			// once.
			h.assertTrue(probe.deactivated.size() == 1
							&& source.segments().isEmpty()
							&& source.currentPower() == 0L,
					"the aborted path immediately revokes its accepted target and cannot publish stale work");
			// Unregister after the abort must not revoke again.
			LaserNetwork.unregister(source);
			h.assertTrue(probe.deactivated.size() == 1,
					"post-abort cleanup cannot revoke the callback a second time");
			assertSource(h, source, probe.deactivated.getFirst());
		} finally {
			source.setEnabled(false);
		}
		h.succeed();
	}

	/**
	 * The first pulse creates a retained path. The renewal is then aborted by a target
	 * callback that removes the source, and both paths must revoke the target only once.
	 */
	@GameTest(template = "laser_empty")
	public static void reentrantRemovalDuringRenewalDeduplicatesOldAndNewTargetRevocation(GameTestHelper h) {
		var source = source(h);
		var probe = target(h, source, "test_explicit_block");
		try {
			LaserNetwork.processEmitter(source);
			h.assertTrue(probe.accepted.size() == 1
							&& probe.deactivated.isEmpty(),
					"the first target acceptance creates a retained live path");
			// Installed only after the first acceptance, so only the renewal triggers the removal.
			probe.onAccept = () -> h.getLevel().setBlockAndUpdate(source.getBlockPos(), Blocks.AIR.defaultBlockState());
			LaserNetwork.processEmitter(source);
			h.assertTrue(probe.accepted.size() == 2 && source.isRemoved(),
					"the renewed target acceptance removes the source reentrantly");
			// Old retained path and aborted new path share one target, and together they produce a
			// single deactivation.
			h.assertTrue(probe.deactivated.size() == 1
							&& source.segments().isEmpty(),
					"the previous retained path and aborted new path revoke their shared target only once");
			LaserNetwork.unregister(source);
			h.assertTrue(probe.deactivated.size() == 1,
					"cleanup after an aborted renewal remains idempotent");
		} finally {
			source.setEnabled(false);
		}
		h.succeed();
	}
}

/*
 * GameTests for visual and readout state of laser machines. They cover when a core's collapse
 * animation start tick is set or kept, that a cancelled BeforeCoreEmission event leaves no
 * animation or power, and that the menu reports pulse power only while ActiveUntil lies ahead.
 */
package dev.miveza.gametest;

import dev.miveza.api.LaserEvents;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim") @PrefixGameTestTemplate(false)
public final class LaserVisualStateGameTests {
	@GameTest(template = "laser_empty")
	public static void coreContinuousInputAndRestartClock(GameTestHelper h) {
		var core = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.CORE, Direction.NORTH);
		core.checkStructure();
		long now = h.getLevel().getGameTime();
		h.assertTrue(core.acceptCore(512_000_000_000L, Direction.SOUTH, now) > 0L, "Core accepts a valid first pulse");
		h.assertTrue(core.collapseStartTick() == now, "First accepted work starts animation");
		core.acceptCore(1_000_000_000L, Direction.SOUTH, now + 20L);
		h.assertTrue(core.collapseStartTick() == now, "Continuous pulses do not restart animation or sound");
		// Round-trips the machine through its saved tag and re-forms the structure before checking
		// the timestamp.
		var saved = core.saveMachine(h.getLevel().registryAccess());
		core.loadMachine(saved, h.getLevel().registryAccess());
		core.checkStructure();
		h.assertTrue(core.collapseStartTick() == now, "Visual timestamp persists exactly");
		core.setEnabled(false);
		core.setEnabled(true);
		core.acceptCore(1_000_000_000L, Direction.SOUTH, now + 21L);
		h.assertTrue(core.collapseStartTick() == now + 21L, "Explicit restart plays a fresh animation");
		core.acceptCore(1_000_000_000L, Direction.SOUTH, now + 44L);
		h.assertTrue(core.collapseStartTick() == now + 44L, "Expired upstream input restarts animation");
		h.succeed();
	}

	@GameTest(template = "laser_empty")
	public static void cancelledCoreWorkCannotStartVisuals(GameTestHelper h) {
		var core = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.CORE, Direction.NORTH);
		core.checkStructure();
		// Cancels only events at this core's position, so emissions from other machines pass
		// through.
		java.util.function.Consumer<LaserEvents.BeforeCoreEmission> cancel = e -> {
			if (e.position.equals(core.getBlockPos())) e.setCanceled(true);
		};
		NeoForge.EVENT_BUS.addListener(cancel);
		try {
			core.acceptCore(1_000_000_000L, Direction.SOUTH, h.getLevel().getGameTime());
			// A start tick of -1 means no animation was started.
			h.assertTrue(core.collapseStartTick() == -1L && core.currentPower() == 0L, "Cancelled work emits neither animation nor current strength");
		} finally {
			// Unregistering in finally keeps the listener from outliving the test even if the
			// assertion fails.
			NeoForge.EVENT_BUS.unregister(cancel);
		}
		h.succeed();
	}

	@GameTest(template = "laser_empty")
	public static void matrixMenuShowsCurrentPulseAndZeroAfterExpiry(GameTestHelper h) {
		var ring = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.FOCUS, Direction.NORTH);
		ring.checkStructure();
		// Sets pulse state directly in the saved tag and reloads it, without running a beam;
		// ActiveUntil ten ticks ahead makes the pulse current.
		var tag = ring.saveMachine(h.getLevel().registryAccess());
		tag.putLong("LastPower", 1_234_567L);
		tag.putLong("ActiveUntil", h.getLevel().getGameTime() + 10L);
		ring.loadMachine(tag, h.getLevel().registryAccess());
		ring.checkStructure();
		var menu = new LaserMenu(1, h.makeMockPlayer(net.minecraft.world.level.GameType.CREATIVE).getInventory(), ring);
		// Pushes the machine's values into menu.power before it is read.
		menu.broadcastChanges();
		h.assertTrue(menu.power == 1_234_567L, "Menu reports exact pulse FE rather than the local energy buffer");
		// ActiveUntil 0 is already past, so the menu must show zero even though LastPower is still
		// 1,234,567.
		tag.putLong("ActiveUntil", 0L);
		ring.loadMachine(tag, h.getLevel().registryAccess());
		ring.checkStructure();
		menu.broadcastChanges();
		h.assertTrue(menu.power == 0L, "Expired pulse strength is zero");
		h.succeed();
	}
}

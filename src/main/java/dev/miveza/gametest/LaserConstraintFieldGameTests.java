/*
 * Game tests for the constraint matrix: a formed CONSTRAINT machine hit by a real, paid emitter
 * beam damages living entities inside its sphere but not those outside it. An idle one leaves them
 * unharmed, and natural spawning inside the sphere is blocked whenever the matrix is formed.
 * matrix builds, forms and fills the machine, bat makes a bat that stays where it is put, and
 * check posts a spawn-position event for a bat that is never added and returns the event so its
 * result can be read.
 */
package dev.miveza.gametest;

import dev.miveza.laser.ConstraintFields;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserConstraintFieldGameTests {
    private static LaserMachineBlockEntity matrix(GameTestHelper h) {
        LaserMachineBlockEntity matrix = LaserMachineGameTests.build(
                h, h.absolutePos(new BlockPos(9, 2, 10)), LaserKind.CONSTRAINT, Direction.WEST);
        matrix.checkStructure();
        // The matrix gets 1_000_000 FE, but in the idle tests it has no beam.
        matrix.energy().load(1_000_000L);
        return matrix;
    }

    private static Bat bat(GameTestHelper h, Vec3 pos, boolean add) {
        Bat bat = EntityType.BAT.create(h.getLevel());
        // With no AI, no gravity and resting turned off, the bat stays at its position, so its
        // place relative to the sphere does not change during the test.
        bat.setNoAi(true);
        bat.setNoGravity(true);
        bat.setResting(false);
        bat.setPos(pos);
        if (add) h.getLevel().addFreshEntity(bat);
        return bat;
    }

    private static MobSpawnEvent.PositionCheck check(GameTestHelper h, Vec3 pos, MobSpawnType type) {
        // The bat is never added to the level, and the spawner argument is null.
        MobSpawnEvent.PositionCheck event = new MobSpawnEvent.PositionCheck(
                bat(h, pos, false), h.getLevel(), type, null);
        // Posting runs every registered listener, and the test reads whatever result those
        // listeners set on the event.
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    @GameTest(template = "laser_empty", timeoutTicks = 20)
    public static void activeConstraintDamagesInteriorBeyondTheBeamButNotOutside(GameTestHelper h) {
        LaserMachineBlockEntity source = LaserMachineGameTests.build(
                h, h.absolutePos(new BlockPos(3, 5, 10)), LaserKind.EMITTER, Direction.WEST);
        LaserMachineBlockEntity matrix = matrix(h);
        source.checkStructure();
        source.energy().load(1_000_000L);
        LaserNetwork.processEmitter(source);
        h.assertTrue(matrix.currentPower() > 0L, "the real paid beam activates the constraint matrix");

        // Damage is applied on a 20-tick cadence; renew the paid lease first
        // so the next damage tick sees an active field.
        int primeDelay = (h.getLevel().getGameTime() + 3) % 20 == 0 ? 4 : 3;
        h.runAfterDelay(primeDelay, () -> {
            LaserNetwork.processEmitter(source);
            h.assertTrue(matrix.currentPower() > 0L, "the loaded field has a fresh real paid lease");

            Vec3 center = matrix.center().getCenter();
            // The inside bat is 2.0 blocks from the center along z and the outside one is 4.2
            // blocks away, both slightly below the center.
            Bat inside = bat(h, center.add(0.0, -0.2, 2.0), true);
            Bat outside = bat(h, center.add(0.0, -0.2, 4.2), true);
            // These checks make sure the outside bat is really outside the sphere and not touching
            // the frame, so its full health proves something.
            h.assertTrue(!ConstraintFields.intersects(matrix.center(), outside.getBoundingBox()),
                    "the control subject is outside the field sphere");
            h.assertTrue(h.getLevel().noCollision(outside), "the control subject does not intersect the physical frame");
            h.runAfterDelay(3L, () -> {
                try {
                    h.assertTrue(matrix.currentPower() > 0L && source.currentPower() > 0L,
                            "damage is checked while the paid field remains active");
                    // The failure message includes health, source and field power and status, and
                    // segment count, to show why an entity inside survived.
                    h.assertTrue(!inside.isAlive(),
                            "the active spherical interior damages living entities beyond the beam cylinder (health="
                                    + inside.getHealth() + ", source=" + source.currentPower() + "/" + source.status()
                                    + ", segments=" + source.segments().size() + ", field=" + matrix.currentPower()
                                    + "/" + matrix.status() + ", inSphere="
                                    + ConstraintFields.intersects(matrix.center(), inside.getBoundingBox()) + ")");
                    h.assertTrue(outside.isAlive() && outside.getHealth() == outside.getMaxHealth(),
                            "outside the constraint sphere remains harmless (health=" + outside.getHealth()
                                    + ", damage=" + (outside.getLastDamageSource() == null
                                            ? "none" : outside.getLastDamageSource().getMsgId())
                                    + ", position=" + outside.position() + ")");
                } finally {
                    // The source is switched off and both bats discarded even when an assertion
                    // fails, so nothing carries over. succeed is only reached if every assertion
                    // passed.
                    source.setEnabled(false);
                    inside.discard();
                    outside.discard();
                }
                h.succeed();
            });
        });
    }

    @GameTest(template = "laser_empty", timeoutTicks = 20)
    public static void idleFormedConstraintDoesNotDamageInterior(GameTestHelper h) {
        LaserMachineBlockEntity matrix = matrix(h);
        // No emitter is built here, so the formed matrix has energy but never gets a beam.
        Bat inside = bat(h, matrix.center().getCenter().add(0.0, -0.2, 2.0), true);
        h.runAfterDelay(3L, () -> {
            try {
                h.assertTrue(inside.isAlive() && inside.getHealth() == inside.getMaxHealth(),
                        "an idle formed matrix does not damage existing living entities");
            } finally {
                inside.discard();
            }
            h.succeed();
        });
    }

    @GameTest(template = "laser_empty")
    public static void formedIdleConstraintPreventsOnlyInteriorNaturalSpawning(GameTestHelper h) {
        LaserMachineBlockEntity matrix = matrix(h);
        Vec3 center = matrix.center().getCenter();
        // The point 2.0 blocks from the center fails the spawn check and the one at 3.2 keeps
        // DEFAULT, which places the sphere's edge between those distances.
        h.assertTrue(check(h, center.add(0.0, -0.2, 2.0), MobSpawnType.NATURAL).getResult()
                        == MobSpawnEvent.PositionCheck.Result.FAIL,
                "forming the matrix prevents interior natural spawning even while idle");
        h.assertTrue(check(h, center.add(0.0, -0.2, 3.2), MobSpawnType.NATURAL).getResult()
                        == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                "natural spawning outside the sphere retains the normal spawn rules");
        // Only NATURAL spawns are blocked. COMMAND and SPAWN_EGG keep DEFAULT even at the center.
        h.assertTrue(check(h, center, MobSpawnType.COMMAND).getResult()
                        == MobSpawnEvent.PositionCheck.Result.DEFAULT
                        && check(h, center, MobSpawnType.SPAWN_EGG).getResult()
                        == MobSpawnEvent.PositionCheck.Result.DEFAULT,
                "commands and spawn eggs remain available inside a formed matrix");
        // After the matrix is switched off it is still formed, and natural spawning at the center
        // must still fail.
        matrix.setEnabled(false);
        h.assertTrue(check(h, center, MobSpawnType.NATURAL).getResult()
                        == MobSpawnEvent.PositionCheck.Result.FAIL,
                "formation, not the working switch, controls natural-spawn prevention");
        h.succeed();
    }
}

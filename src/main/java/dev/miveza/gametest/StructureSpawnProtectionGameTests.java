/*
 * Checks that formed hollow structures block natural mob spawns inside their cavity and nowhere
 * else. The tests build a workstation, a simulation chamber or a laser machine with the build
 * helpers of the other game-test classes. They then post NeoForge PositionCheck and
 * SpawnPlacementCheck events straight onto the event bus and assert the result left by the
 * listeners. Inside, natural spawns must FAIL for one mob per category, while command and
 * spawn-egg spawns, points outside the wall and structures with a removed shell block stay at
 * DEFAULT. Further tests cover an index entry whose owner chunk is unloaded and a mob that already
 * exists in the cavity.
 */
package dev.miveza.gametest;

import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.multiblock.MultiblockContent;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.multiblock.SimulationStructure;
import dev.miveza.multiblock.SimulationStructureIndex;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationStructure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-game coverage for formed-structure spawn protection: the NeoForge placement and position
 * events checked against the real cavity geometry of formed, idle and broken structures.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class StructureSpawnProtectionGameTests {

    /**
     * Exactly one entity type per mob category, named in the trailing comments, so a FAIL result
     * cannot depend on the category.
     */
    private static final List<EntityType<? extends Mob>> CATEGORIES = List.of(
            EntityType.BAT,      // ambient
            EntityType.PIG,      // creature
            EntityType.ZOMBIE,   // monster
            EntityType.SQUID,    // waterCreature
            EntityType.COD,      // waterAmbient
            EntityType.GLOW_SQUID, // underground_water_creature
            EntityType.AXOLOTL,  // axolotls
            EntityType.VILLAGER  // misc
    );

    private static PositionCheck.Result position(GameTestHelper h,
            EntityType<? extends Mob> type, Vec3 position, MobSpawnType reason) {
        // The mob is only created and positioned, never added to the level, so posting the event
        // spawns nothing; the last constructor argument is passed as null.
        Mob mob = type.create(h.getLevel());
        mob.setPos(position);
        PositionCheck event = new PositionCheck(mob, h.getLevel(), reason, null);
        NeoForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    private static SpawnPlacementCheck.Result placement(GameTestHelper h, BlockPos position,
            MobSpawnType reason) {
        // The placement check is always posted for a bat, whatever the reason.
        SpawnPlacementCheck event = new SpawnPlacementCheck(EntityType.BAT, h.getLevel(), reason,
                position, h.getLevel().getRandom(), true);
        NeoForge.EVENT_BUS.post(event);
        return event.getResult();
    }

    private static void categoriesBlocked(GameTestHelper h, Vec3 position, String interior) {
        for (EntityType<? extends Mob> type : CATEGORIES) {
            // Only the NATURAL reason is checked here, and every one of the eight types must get
            // FAIL.
            h.assertTrue(position(h, type, position, MobSpawnType.NATURAL)
                            == PositionCheck.Result.FAIL,
                    interior + " prevents natural " + type.getDescriptionId()
                            + " independently of mob category");
        }
    }

    private static void manualReasonsAllowed(GameTestHelper h, Vec3 position) {
        // DEFAULT means the listeners left the event unchanged for these manual reasons.
        h.assertTrue(position(h, EntityType.BAT, position, MobSpawnType.COMMAND)
                        == PositionCheck.Result.DEFAULT,
                "commands remain available inside a formed hollow structure");
        h.assertTrue(position(h, EntityType.BAT, position, MobSpawnType.SPAWN_EGG)
                        == PositionCheck.Result.DEFAULT,
                "spawn eggs remain available inside a formed hollow structure");
    }

    @GameTest(template = "laser_empty")
    public static void idleWorkstationPreventsNaturalMobsOfEveryCategory(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        // Zero current power confirms the workstation is formed but idle.
        h.assertTrue(host.formed() && host.currentPower() == 0L,
                "the unpowered workstation is formed");

        // getCenter() adds 0.5 on each axis, so lowering by 0.4 puts the point 0.1 above the floor
        // of the centre block.
        categoriesBlocked(h, host.center().getCenter().add(0.0, -0.4, 0.0),
                "the workstation cavity");
        h.assertTrue(placement(h, host.center(), MobSpawnType.NATURAL)
                        == SpawnPlacementCheck.Result.FAIL,
                "the workstation also rejects the earlier natural placement check");
        // Manual reasons are checked at the exact block centre instead of the lowered point.
        manualReasonsAllowed(h, host.center().getCenter());
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void workstationExteriorAndBrokenShellKeepNormalSpawnRules(GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.EAST);
        Vec3 interior = host.center().getCenter().add(0.0, -0.4, 0.0);

        // 4.2 east of the centre is x+4.7 from the centre block, which lands in block x+4, beyond
        // the wall.
        h.assertTrue(position(h, EntityType.BAT, host.center().getCenter().add(4.2, 0.0, 0.0),
                        MobSpawnType.NATURAL) == PositionCheck.Result.DEFAULT,
                "space beyond the workstation wall is not protected");
        h.assertTrue(position(h, EntityType.BAT, interior, MobSpawnType.NATURAL)
                        == PositionCheck.Result.FAIL,
                "the idle formed workstation protects its cavity before the shell is broken");

        // Offsets 0,0,0 are mapped through the controller position and facing to a shell block,
        // which is then removed.
        BlockPos corner = WorkstationStructure.position(host.getBlockPos(), host.facing(),
                0, 0, 0);
        h.getLevel().setBlockAndUpdate(corner, Blocks.AIR.defaultBlockState());
        // checkStructure is not called after the removal, so the protection must drop when the
        // event is checked, not on a later structure scan.
        h.assertTrue(position(h, EntityType.BAT, interior, MobSpawnType.NATURAL)
                        == PositionCheck.Result.DEFAULT,
                "a removed shell member immediately releases spawn protection");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void idleSimulationChamberPreventsNaturalMobsOfEveryCategory(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(7, 1, 7));
        // A size-7 chamber spans offsets 0 to 6, so offset 3 on each axis is the middle of the
        // cavity.
        SimulationControllerBlockEntity host = MultiblockGameTests.build(h, min, 7);
        host.checkStructure();
        // No structure, an unloaded chamber or an active crystal would mean the chamber is not in
        // the idle state under test.
        h.assertTrue(host.structure() != null && host.loaded() && !host.hasActiveCrystal(),
                "the empty chamber is formed and idle");
        BlockPos interior = min.offset(3, 3, 3);
        categoriesBlocked(h, interior.getCenter().add(0.0, -0.4, 0.0), "the chamber cavity");
        h.assertTrue(placement(h, interior, MobSpawnType.NATURAL)
                        == SpawnPlacementCheck.Result.FAIL,
                "the chamber also rejects the earlier natural placement check");
        manualReasonsAllowed(h, interior.getCenter());
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void chamberExteriorAndBrokenShellKeepNormalSpawnRules(GameTestHelper h) {
        BlockPos min = h.absolutePos(new BlockPos(7, 1, 7));
        SimulationControllerBlockEntity host = MultiblockGameTests.build(h, min, 7);
        host.checkStructure();
        Vec3 interior = min.offset(3, 3, 3).getCenter();

        // One block on the negative x side of min lies outside the shell, at the cavity's middle
        // height and depth.
        h.assertTrue(position(h, EntityType.BAT, min.offset(-1, 3, 3).getCenter(),
                        MobSpawnType.NATURAL) == PositionCheck.Result.DEFAULT,
                "space beyond the chamber wall is not protected");
        h.assertTrue(position(h, EntityType.BAT, interior, MobSpawnType.NATURAL)
                        == PositionCheck.Result.FAIL,
                "the idle formed chamber protects its cavity before the shell is broken");

        // Removing the min corner breaks the shell, while the controller still holds its old
        // structure because no recheck runs.
        h.getLevel().setBlockAndUpdate(min, Blocks.AIR.defaultBlockState());
        h.assertTrue(position(h, EntityType.BAT, interior, MobSpawnType.NATURAL)
                        == PositionCheck.Result.DEFAULT,
                "a stale chamber claim cannot protect an invalid shell");
        h.succeed();
    }

    private static LaserMachineBlockEntity laser(GameTestHelper h, LaserKind kind) {
        // Every laser kind is built at the same absolute spot facing north. It is rechecked and
        // then disabled, so the asserts run on a formed, idle, unpowered machine.
        LaserMachineBlockEntity host = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(12, 2, 12)), kind, Direction.NORTH);
        host.checkStructure();
        host.setEnabled(false);
        h.assertTrue(host.formed() && host.currentPower() == 0L,
                "the disabled hollow laser structure is formed");
        return host;
    }

    private static void laserInterior(GameTestHelper h, LaserKind kind) {
        LaserMachineBlockEntity host = laser(h, kind);
        // For the emitter the point is raised 0.55, to y+1.05, the block above the centre. Other
        // kinds use -0.4, which is y+0.1 in the centre block.
        Vec3 interior = host.center().getCenter().add(0.0,
                kind == LaserKind.EMITTER ? 0.55 : -0.4, 0.0);
        categoriesBlocked(h, interior, "the " + kind + " interior");
        manualReasonsAllowed(h, interior);
        h.assertTrue(position(h, EntityType.BAT, host.center().getCenter().add(4.2, 0.0, 0.0),
                        MobSpawnType.NATURAL) == PositionCheck.Result.DEFAULT,
                "space outside the laser enclosure is not protected");
        // laserInterior finishes the test itself, so each wrapper below only picks a kind.
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void idleReceiverPreventsFriendlyNaturalSpawning(GameTestHelper h) {
        laserInterior(h, LaserKind.RECEIVER);
    }

    @GameTest(template = "laser_empty")
    public static void idleDeflectorPreventsFriendlyNaturalSpawning(GameTestHelper h) {
        laserInterior(h, LaserKind.DEFLECTOR);
    }

    @GameTest(template = "laser_empty")
    public static void idleEmitterPreventsFriendlyNaturalSpawning(GameTestHelper h) {
        laserInterior(h, LaserKind.EMITTER);
    }

    @GameTest(template = "laser_empty")
    public static void idleEnhancementPreventsFriendlyNaturalSpawning(GameTestHelper h) {
        laserInterior(h, LaserKind.ENHANCEMENT);
    }

    @GameTest(template = "laser_empty")
    public static void idleBurstPreventsFriendlyNaturalSpawning(GameTestHelper h) {
        laserInterior(h, LaserKind.BURST);
    }

    @GameTest(template = "laser_empty")
    public static void idleFocusPreventsFriendlyNaturalSpawning(GameTestHelper h) {
        laserInterior(h, LaserKind.FOCUS);
    }

    @GameTest(template = "laser_empty")
    public static void idleConstraintStillPreventsEveryNaturalCategory(GameTestHelper h) {
        laserInterior(h, LaserKind.CONSTRAINT);
    }

    @GameTest(template = "laser_empty")
    public static void unloadedIndexedChamberOwnerDoesNotLoadItsChunk(GameTestHelper h) {
        BlockPos interior = h.absolutePos(new BlockPos(12, 3, 12));
        // Placing the controller 100000 blocks away on x and z puts it in a chunk the test never
        // loads, and the next assertion checks that.
        BlockPos controller = interior.offset(100000, 0, 100000);
        h.assertTrue(!h.getLevel().hasChunkAt(controller),
                "the indexed controller starts unloaded");

        // The block entity is built directly and given the level, but it is never placed, so only
        // the index refers to it.
        SimulationControllerBlockEntity unloaded =
                new SimulationControllerBlockEntity(controller,
                        MultiblockContent.CONTROLLER.get().defaultBlockState());
        unloaded.setLevel(h.getLevel());
        // The structure is anchored one block below and to the negative side of the interior.
        SimulationStructureIndex.bind(unloaded, new SimulationStructure(
                interior.offset(-1, -1, -1), 3, List.of(), List.of(), null,
                0, 0, 0, 0, false, false));
        // The finally block releases the binding even when an assertion throws, so the index entry
        // never outlives the test.
        try {
            h.assertTrue(position(h, EntityType.BAT, interior.getCenter(), MobSpawnType.NATURAL)
                            == PositionCheck.Result.DEFAULT,
                    "an unloaded owner cannot protect a cavity");
            h.assertTrue(!h.getLevel().hasChunkAt(controller),
                    "checking the interior does not load the owner chunk");
            // The placement check is posted at the controller's own position, and the chunk must
            // still be unloaded afterwards.
            h.assertTrue(placement(h, controller, MobSpawnType.NATURAL)
                            == SpawnPlacementCheck.Result.DEFAULT
                            && !h.getLevel().hasChunkAt(controller),
                    "checking an unloaded spawn position does not load its chunk");
        } finally {
            SimulationStructureIndex.release(unloaded);
        }
        h.succeed();
    }

    /**
     * The 20-tick timeout leaves room for the 3-tick delay below.
     */
    @GameTest(template = "laser_empty", timeoutTicks = 20)
    public static void workstationSpawnProtectionDoesNotRemoveExistingFriendlyMobs(
            GameTestHelper h) {
        HighEnergyWorkstationBlockEntity host = WorkstationGameTests.build(h, Direction.NORTH);
        Bat bat = EntityType.BAT.create(h.getLevel());
        // With no AI, no gravity and not resting, the bat stays at the centre, so any damage or
        // removal must come from the protection.
        bat.setNoAi(true);
        bat.setNoGravity(true);
        bat.setResting(false);
        bat.setPos(host.center().getCenter());
        h.getLevel().addFreshEntity(bat);

        // After three ticks the bat must still be alive at full health. The finally block discards
        // it even when the assertion fails, and only then does the test succeed.
        h.runAfterDelay(3L, () -> {
            try {
                h.assertTrue(bat.isAlive() && bat.getHealth() == bat.getMaxHealth(),
                        "idle enclosure protection leaves existing mobs unharmed");
            } finally {
                bat.discard();
            }
            h.succeed();
        });
    }
}

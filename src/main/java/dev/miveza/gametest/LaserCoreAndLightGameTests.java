/*
 * Game tests for the laser core's read-only behaviour and for laser light blocks, all run in the
 * empty "laser_empty" structure. Each test builds machines through LaserMachineGameTests.build,
 * drives them with direct calls such as checkStructure, tick, acceptCore and
 * LaserNetwork.processEmitter, and then asserts on world state. Light cells are shared through
 * LaserLightManager claim and release calls keyed by their source. The lease tests round-trip the
 * light block entity through NBT and check that an orphaned lease expires without loading a chunk.
 * Delayed checks use runAtTickTime and fit inside the 70-tick timeouts.
 */
package dev.miveza.gametest;

import appeng.api.AECapabilities;

import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserLightBlockEntity;
import dev.miveza.laser.LaserLightManager;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserMenu;
import dev.miveza.laser.LaserNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the template prefix turned off, every test names the bare template "laser_empty" rather
 * than a class-prefixed one.
 */
@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserCoreAndLightGameTests {
    @GameTest(template = "laser_empty")
    public static void coreMenuContainsOnlyTheLaserEnergyReadout(GameTestHelper h) {
        var core = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.CORE, Direction.NORTH);
        // The core is fed exactly 1,000,000,000 along with the current game time, and the menu
        // must later report that same value as both power and remainder.
        core.checkStructure(); core.acceptCore(1_000_000_000L, Direction.SOUTH, h.getLevel().getGameTime());
        var player = h.makeMockPlayer(GameType.CREATIVE); player.setPos(core.getBlockPos().getCenter());
        // broadcastChanges runs after the menu is attached to the player so that its readout
        // fields are filled before they are asserted.
        var menu = new LaserMenu(1, player.getInventory(), core); player.containerMenu = menu; menu.broadcastChanges();
        h.assertTrue(menu.slots.isEmpty(), "the core readout has no player or machine inventory slots");
        h.assertTrue(menu.power == 1_000_000_000L && menu.coreRemainder == 1_000_000_000L, "the readout retains exact incoming energy and accumulated remainder");
        // Both control actions are sent with the literal text "null". The core must stay enabled
        // and produce no build feedback.
        menu.receiveClientAction("laserEnabled", "null"); menu.receiveClientAction("laserBuild", "null");
        h.assertTrue(core.enabled() && menu.buildFeedback.isEmpty(), "legacy control actions cannot change or build through the read-only core page");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void coreRejectsFrequencyAndExternalEnergyWithoutDiscardingSavedResources(GameTestHelper h) {
        var core = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.CORE, Direction.NORTH);
        var state = core.saveWithoutMetadata(h.getLevel().registryAccess());
        // FrequencyId sits at the root of the saved tag, while the energy, remainder and enabled
        // values sit in the nested "LaserMachine" compound. These edits simulate an old save
        // before loadTag is called.
        state.putInt("FrequencyId", 37); state.getCompound("LaserMachine").putLong("Energy", 123_456L);
        state.getCompound("LaserMachine").putLong("CoreRemainder", 999L); state.getCompound("LaserMachine").putBoolean("Enabled", false);
        core.loadTag(state, h.getLevel().registryAccess()); core.checkStructure();

        // The frequency is set after loading, so the check proves that the runtime binding stays
        // at -1 even when it is asked for 42 directly.
        core.getFrequencyBindingAccess().setFrequency(42);
        h.assertTrue(core.getFrequencyId() == -1 && !core.isFrequencyConnected(), "a core cannot acquire a wireless frequency binding");
        h.assertTrue(core.getGridConnectableSides(null).isEmpty(), "a core has no physical AE cable sides");
        // Both the AE node host and the FE block capability are queried through the level, so what
        // counts is what the core publishes, not what it holds internally.
        h.assertTrue(h.getLevel().getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, core.getBlockPos()) == null, "the core does not advertise an external AE node host");
        h.assertTrue(h.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, core.getBlockPos(), Direction.NORTH) == null
                && core.feCapability().receiveEnergy(1_000, false) == 0, "neither published nor retained FE handlers can inject power into the core");
        // The saved tag has Enabled set to false, yet enabled() must return true. The stored
        // 123,456 energy and 999 remainder must survive the load unchanged.
        h.assertTrue(core.enabled() && core.energy().stored() == 123_456L && core.coreRemainder() == 999L, "previously disabled cores receive laser work and retain their saved resources");
        // The saved FrequencyId is still 37 even though the live id is -1, so the value is written
        // back without ever being applied.
        h.assertTrue(core.saveWithoutMetadata(h.getLevel().registryAccess()).getInt("FrequencyId") == 37, "legacy frequency data remains preserved but inactive");
        h.succeed();
    }

    @GameTest(template = "laser_empty", timeoutTicks = 70)
    public static void formedEmitterFaceProducesRealBlockLightAndCleansUp(GameTestHelper h) {
        var emitter = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 5, 8)), LaserKind.EMITTER, Direction.WEST);
        emitter.tick();
        // The emission face is three blocks from the center along forward(). The later beam test
        // checks this same cell as center().east(3).
        var face = emitter.center().relative(emitter.forward(), 3);
        // The light block is looked up by its registry id, and it is only used in the final check
        // that the face has been cleared.
        var light = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("overload_sim:laser_light"));
        h.assertTrue(h.getLevel().getBlockState(face).getLightEmission(h.getLevel(), face) == 15,
                "the visibly glowing idle emitter face emits real level15 block light");
        // Waiting 10 ticks gives the vanilla light engine time to spread light. One block east of
        // a level-15 source should read at least 14.
        h.runAtTickTime(10, () -> {
            h.assertTrue(h.getLevel().getBrightness(LightLayer.BLOCK, face.east()) >= 14,
                    "vanilla light propagation illuminates the blocks beside the emitter face");
            h.assertTrue(h.getLevel().getBlockState(face).getCollisionShape(h.getLevel(), face).isEmpty()
                    && h.getLevel().getBlockState(face).getShape(h.getLevel(), face).isEmpty(),
                    "the light source does not obstruct players, interaction rays or laser traversal");
            // Removing the emitter block must clear the face light in the same call, with no tick
            // in between.
            h.getLevel().setBlockAndUpdate(emitter.getBlockPos(), Blocks.AIR.defaultBlockState());
            h.assertTrue(!h.getLevel().getBlockState(face).is(light), "removing the source cleans its light immediately"); h.succeed();
        });
    }

    @GameTest(template = "laser_empty")
    public static void emitterLightDoesNotReplaceWaterPlantsOrPlayerBlocks(GameTestHelper h) {
        var emitter = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 5, 8)), LaserKind.EMITTER, Direction.WEST);
        emitter.checkStructure();
        var face = emitter.center().relative(emitter.forward(), 3);
        // Water, short grass and stone stand for a fluid, a replaceable plant and a solid block.
        // After each emitter tick, the block must still be in the face cell.
        for (var block : List.of(Blocks.WATER, Blocks.SHORT_GRASS, Blocks.STONE)) {
            h.getLevel().setBlockAndUpdate(face, block.defaultBlockState()); emitter.tick();
            h.assertTrue(h.getLevel().getBlockState(face).is(block), "light placement preserves " + block);
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void beamLightFollowsWorkAndLeavesTheIdleEmissionFaceLit(GameTestHelper h) {
        var emitter = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 5, 8)), LaserKind.EMITTER, Direction.WEST);
        // 100,000 energy allows one processing step, and refreshLaserLights then places lights for
        // the resulting beam.
        emitter.energy().load(100_000L); LaserNetwork.processEmitter(emitter); emitter.refreshLaserLights();
        // For this WEST-built emitter, the beam endpoint is checked eight blocks east of the
        // center.
        var end = emitter.center().relative(Direction.EAST, 8);
        h.assertTrue(h.getLevel().getBlockState(end).is(LaserContent.LIGHT.get()), "working beam illuminates its far endpoint");
        // After it is disabled, one tick must remove the endpoint light while the idle face light
        // stays.
        emitter.setEnabled(false); emitter.tick();
        h.assertTrue(h.getLevel().getBlockState(end).isAir(), "switching the beam off releases its endpoint light");
        h.assertTrue(h.getLevel().getBlockState(emitter.center().east(3)).is(LaserContent.LIGHT.get()),
                "the formed idle emitter keeps only its visible emission face illuminated");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void sharedLightLeasesSurviveSaveAndReleaseIndependently(GameTestHelper h) {
        var first = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.CORE, Direction.NORTH);
        var second = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(10, 3, 8)), LaserKind.CORE, Direction.NORTH);
        var pos = first.getBlockPos().above();
        // Both claims on one cell must return true. The cell therefore holds a lease per source
        // instead of a single owner.
        h.assertTrue(LaserLightManager.claim(h.getLevel(), pos, first) && LaserLightManager.claim(h.getLevel(), pos, second), "two independent sources acquire the same light cell");
        var blockEntity = (LaserLightBlockEntity) h.getLevel().getBlockEntity(pos);
        // The save and load round trip happens before any release, so both leases must survive
        // serialization.
        var tag = blockEntity.saveWithFullMetadata(h.getLevel().registryAccess()); blockEntity.loadWithComponents(tag, h.getLevel().registryAccess());
        LaserLightManager.release(h.getLevel(), pos, first);
        h.assertTrue(h.getLevel().getBlockState(pos).is(LaserContent.LIGHT.get()), "releasing one saved lease keeps the other source lit");
        LaserLightManager.release(h.getLevel(), pos, second);
        h.assertTrue(h.getLevel().getBlockState(pos).isAir(), "the last released lease removes its source");
        h.succeed();
    }

    @GameTest(template = "laser_empty", timeoutTicks = 70)
    public static void orphanLightExpiresWithoutLoadingItsSourceChunk(GameTestHelper h) {
        var core = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.CORE, Direction.NORTH);
        var pos = core.getBlockPos().above();
        LaserLightManager.claim(h.getLevel(), pos, core);
        var blockEntity = (LaserLightBlockEntity) h.getLevel().getBlockEntity(pos);
        var tag = blockEntity.saveWithFullMetadata(h.getLevel().registryAccess());
        var far = new BlockPos(29_000_000, 100, 29_000_000);
        // Tag type 10 is the NBT compound type, and entry 0 is the single lease recorded by the
        // claim above.
        var owner = tag.getList("Owners", 10).getCompound(0);
        // The lease is pointed at a far-away, unloaded source, and its expiry is set to 20 ticks
        // from now.
        owner.putLong("Source", far.asLong()); owner.putLong("Until", h.getLevel().getGameTime() + 20L);
        // The lease has not expired yet, so recover must keep the light and must not load the
        // source chunk.
        blockEntity.loadWithComponents(tag, h.getLevel().registryAccess()); blockEntity.recover();
        h.assertTrue(h.getLevel().getBlockState(pos).is(LaserContent.LIGHT.get()) && !h.getLevel().hasChunkAt(far),
                "an unexpired saved lease defers its unloaded source without loading it");
        // At tick 25 the 20-tick expiry has passed, so recover removes the light while the source
        // chunk stays unloaded.
        h.runAtTickTime(25, () -> {
            blockEntity.recover();
            h.assertTrue(h.getLevel().getBlockState(pos).isAir() && !h.getLevel().hasChunkAt(far),
                    "an expired unloaded owner cannot leave a permanent ghost light");
            h.succeed();
        });
    }

    @GameTest(template = "laser_empty")
    public static void proxyAirKeepsAperturesValidAndCleanupPreservesReplacements(GameTestHelper h) {
        var ring = LaserMachineGameTests.build(h, h.absolutePos(new BlockPos(8, 3, 8)), LaserKind.CONSTRAINT, Direction.NORTH);
        // The light is claimed in the ring's central aperture. The structure check after it proves
        // that an owned light counts as clear space.
        ring.checkStructure(); h.assertTrue(LaserLightManager.claim(h.getLevel(), ring.center(), ring), "light occupies the clear central aperture");
        ring.checkStructure(); h.assertTrue(ring.formed(), "an owned light source does not invalidate the ring aperture");
        // The light is replaced with stone before release, and release must then leave the stone
        // in place.
        h.getLevel().setBlockAndUpdate(ring.center(), Blocks.STONE.defaultBlockState());
        LaserLightManager.release(h.getLevel(), ring.center(), ring);
        h.assertTrue(h.getLevel().getBlockState(ring.center()).is(Blocks.STONE), "cleanup never deletes a player's replacement block");
        var far = new BlockPos(29_000_000, 100, 29_000_000);
        // Claiming at an unloaded position must fail instead of loading its chunk.
        h.assertTrue(!LaserLightManager.claim(h.getLevel(), far, ring) && !h.getLevel().hasChunkAt(far), "proxy acquisition never force loads a beam endpoint");
        h.succeed();
    }

}

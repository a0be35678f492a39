/*
 * Game tests that drive LaserExplosion against a formed receiver fixture and check what it
 * destroys, damages, broadcasts and consumes. Each test builds the receiver, places stone or
 * bedrock markers and motionless bats at measured offsets from the optical center, and registers
 * event-bus listeners that count, reshape, cancel or block the explosion. It then calls trigger
 * and pumps LaserExplosion.tick by hand for 80 ticks so the queued destruction finishes inside the
 * test. Listeners, spawned entities and the global explosionEnabled config value are restored in
 * finally blocks so one test cannot affect the next in the same batch.
 */
package dev.miveza.gametest;

import com.mojang.authlib.GameProfile;

import dev.miveza.api.LaserEvents;
import dev.miveza.laser.LaserExplosion;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserExplosionGameTests {
    /**
     * Builds a receiver at test-relative (14, 12, 14) facing west and runs checkStructure so
     * formed() reflects the placed structure. Failing here stops a test before center(),
     * particles() or trigger are used on an unformed host.
     */
    private static LaserMachineBlockEntity receiver(GameTestHelper h) {
        LaserMachineBlockEntity host = LaserMachineGameTests.build(h,
                h.absolutePos(new BlockPos(14, 12, 14)), LaserKind.RECEIVER, Direction.WEST);
        host.checkStructure();
        h.assertTrue(host.formed(), "the receiver fixture is formed");
        return host;
    }

    /**
     * The bat has no AI and no gravity, so it stays exactly at the given position. The
     * distance-based damage assertions depend on that, for example a bat at 12.01 blocks that must
     * stay outside a 12-block sphere.
     */
    private static Bat bat(GameTestHelper h, Vec3 position) {
        Bat bat = EntityType.BAT.create(h.getLevel());
        bat.setNoAi(true);
        bat.setNoGravity(true);
        bat.setResting(false);
        bat.setPos(position);
        h.getLevel().addFreshEntity(bat);
        return bat;
    }

    /**
     * Pairs the fake observer player with the particle packets captured for it. close removes the
     * player from its level, so try-with-resources ends the observation even when an assertion
     * throws inside the block.
     */
    private record AnimationObserver(ServerPlayer player, List<ClientboundLevelParticlesPacket> packets)
            implements AutoCloseable {
        @Override public void close() { player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED); }
    }

    /**
     * Creates a server-side player with a random profile and no real client. The anonymous
     * ServerGamePacketListenerImpl overrides send so that particle packets addressed to this
     * player are collected and every other packet is dropped, and nothing reaches a socket.
     */
    private static AnimationObserver observeAnimation(GameTestHelper h, Vec3 position) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "blast-observer"), false);
        ServerLevel level = h.getLevel();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, cookie.gameProfile(),
                cookie.clientInformation());
        ArrayList<ClientboundLevelParticlesPacket> packets = new ArrayList<>();
        new ServerGamePacketListenerImpl(level.getServer(), new Connection(PacketFlow.SERVERBOUND),
                player, cookie) {
            @Override
            public void send(Packet<?> packet) {
                if (packet instanceof ClientboundLevelParticlesPacket particles) {
                    packets.add(particles);
                }
            }
        };
        // The position is set before the player is added so the level tracks it 16 blocks from the
        // center, which puts it in range of particle broadcasts for the explosion.
        player.setPos(position);
        level.addNewPlayer(player);
        return new AnimationObserver(player, packets);
    }

    @GameTest(template = "laser_empty", batch = "laser_explosion")
    public static void blastUsesOpticalCenterAndSphereAndHonorsProtectionOnce(GameTestHelper h) {
        LaserMachineBlockEntity host = receiver(h);
        BlockPos center = host.center();
        BlockPos boundary = center.east(12);
        BlockPos above = center.above(10);
        BlockPos outside = center.east(13);
        BlockPos corner = center.offset(9, 0, 9);
        BlockPos protectedCell = center.west(8);
        BlockPos bedrock = center.south(8);
        for (BlockPos pos : Set.of(boundary, above, outside, corner, protectedCell)) {
            h.getLevel().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        h.getLevel().setBlockAndUpdate(bedrock, Blocks.BEDROCK.defaultBlockState());

        // Bats mirror the block cases. At 12.0 the bat sits on the inclusive boundary, at 12.01 it
        // is just outside, and at (9, 9) it is about 12.73 away in the cube corner.
        Bat insideEntity = bat(h, center.getCenter().add(12.0, 0.0, 0.0));
        Bat outsideEntity = bat(h, center.getCenter().add(12.01, 0.0, 0.0));
        Bat cornerEntity = bat(h, center.getCenter().add(9.0, 0.0, 9.0));
        AtomicInteger triggers = new AtomicInteger();
        AtomicInteger sounds = new AtomicInteger();
        // Counts only events whose position is this host's block position, so the count tracks
        // this receiver alone.
        Consumer<LaserEvents.BeforeExplosion> observer = event -> {
            if (event.position.equals(host.getBlockPos())) triggers.incrementAndGet();
        };
        // Besides counting, it checks that each explode sound is played at the block center
        // returned by getCenter(), not at the controller's corner coordinates.
        Consumer<PlayLevelSoundEvent.AtPosition> audio = event -> {
            if (event.getLevel() == h.getLevel()
                    && SoundEvents.GENERIC_EXPLODE.equals(event.getSound())) {
                sounds.incrementAndGet();
                h.assertTrue(event.getPosition().equals(center.getCenter()),
                        "the explosion sound uses the exact optical center");
            }
        };
        // Cancels every break except the listed cells, so the receiver structure and the protected
        // cell west of the center survive.
        Consumer<BlockEvent.BreakEvent> protection = event -> {
            if (!Set.of(boundary, above, outside, corner, bedrock).contains(event.getPos())) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(observer);
        NeoForge.EVENT_BUS.addListener(protection);
        NeoForge.EVENT_BUS.addListener(audio);
        try (AnimationObserver animation = observeAnimation(h, center.getCenter().add(0.0, 0.0, 16.0))) {
            // The chunk count is taken before triggering and compared after the ticks, so any
            // chunk loaded or generated by the destruction would change it.
            int loadedChunks = h.getLevel().getChunkSource().getLoadedChunksCount();
            // Stored particles are loaded so the test can check that settling the explosion drains
            // them to zero.
            host.particles().load(10L);

            // Triggering twice checks that a second call on the same host adds no second event,
            // sound or animation. The counters below must each equal one.
            LaserExplosion.trigger(host);
            LaserExplosion.trigger(host);
            // Calls the tick handler directly with a Post event whose time supplier always reports
            // time left. The 80 calls stand in for 80 server ticks to process the queued job.
            for (int i = 0; i < 80; i++) {
                LaserExplosion.tick(new LevelTickEvent.Post(() -> true, h.getLevel()));
            }

            // A settled explosion leaves explosionTriggered set, the stored particles at zero and
            // the receiver disabled.
            h.assertTrue(triggers.get() == 1 && host.explosionTriggered()
                            && host.particles().stored() == 0L && !host.enabled(),
                    "one host settles exactly one explosion");
            h.assertTrue(sounds.get() == 1, "one explosion broadcasts its native sound exactly once");
            List<ClientboundLevelParticlesPacket> animations = animation.packets().stream()
                    .filter(packet -> packet.getParticle().getType() == ParticleTypes.EXPLOSION_EMITTER)
                    .toList();
            h.assertTrue(animations.size() == 1,
                    "one explosion sends exactly one native explosion animation to a nearby client");
            ClientboundLevelParticlesPacket packet = animations.getFirst();
            // The comparison uses exact doubles, so the packet must carry the block-center
            // coordinates unchanged, with a particle count of one.
            h.assertTrue(new Vec3(packet.getX(), packet.getY(), packet.getZ()).equals(center.getCenter())
                            && packet.getCount() == 1,
                    "the vanilla animation packet uses the same optical center as damage and sound");
            h.assertTrue(h.getLevel().getChunkSource().getLoadedChunksCount() == loadedChunks,
                    "destruction does not load or generate extra chunks");

            h.assertTrue(h.getLevel().getBlockState(boundary).isAir()
                            && h.getLevel().getBlockState(above).isAir(),
                    "the inclusive 12-block boundary and the optical-center upper sphere are destroyed");
            h.assertTrue(h.getLevel().getBlockState(outside).is(Blocks.STONE)
                            && h.getLevel().getBlockState(corner).is(Blocks.STONE),
                    "outside distance and the cube's corner remain untouched");
            h.assertTrue(h.getLevel().getBlockState(protectedCell).is(Blocks.STONE)
                            && h.getLevel().getBlockState(bedrock).is(Blocks.BEDROCK),
                    "event protection and unbreakable cells remain intact");
            h.assertTrue(!insideEntity.isAlive(),
                    "an entity exactly on the radius boundary is damaged");
            h.assertTrue(outsideEntity.isAlive() && outsideEntity.getHealth() == outsideEntity.getMaxHealth()
                            && cornerEntity.isAlive()
                            && cornerEntity.getHealth() == cornerEntity.getMaxHealth(),
                    "entities just outside the sphere and in its cube corner remain unharmed");
        } finally {
            // Extra ticks run before the listeners are removed. Any destruction still queued after
            // an early assertion failure is then processed while the break protection is still
            // active.
            for (int i = 0; i < 80; i++) {
                LaserExplosion.tick(new LevelTickEvent.Post(() -> true, h.getLevel()));
            }
            // Unregistering uses the same consumer objects that were passed to addListener.
            NeoForge.EVENT_BUS.unregister(observer);
            NeoForge.EVENT_BUS.unregister(protection);
            NeoForge.EVENT_BUS.unregister(audio);
            insideEntity.discard();
            outsideEntity.discard();
            cornerEntity.discard();
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "laser_explosion")
    public static void disabledExplosionKeepsBlocksAndEntitiesAndSendsNoExplosionEventOrSound(
            GameTestHelper h) {
        LaserMachineBlockEntity host = receiver(h);
        // The flag is looked up by key in the spec's value map and its type is checked before the
        // cast. The old value is kept because the config is shared across tests, and it is
        // restored in finally.
        Object value = LaserSettings.SPEC.getValues().get("explosionEnabled");
        h.assertTrue(value instanceof ModConfigSpec.BooleanValue,
                "the laser config exposes explosionEnabled");
        ModConfigSpec.BooleanValue enabled = (ModConfigSpec.BooleanValue) value;
        boolean previous = enabled.get();
        BlockPos marker = host.center().east(8);
        h.getLevel().setBlockAndUpdate(marker, Blocks.STONE.defaultBlockState());
        Bat subject = bat(h, host.center().getCenter());
        AtomicInteger triggers = new AtomicInteger();
        AtomicInteger sounds = new AtomicInteger();
        Consumer<LaserEvents.BeforeExplosion> observer = event -> {
            if (event.position.equals(host.getBlockPos())) triggers.incrementAndGet();
        };
        Consumer<PlayLevelSoundEvent.AtPosition> audio = event -> {
            if (event.getLevel() == h.getLevel()
                    && SoundEvents.GENERIC_EXPLODE.equals(event.getSound())) {
                sounds.incrementAndGet();
            }
        };
        // Every break is cancelled in this test, so no block in the area can be removed.
        Consumer<BlockEvent.BreakEvent> protection = event -> event.setCanceled(true);
        NeoForge.EVENT_BUS.addListener(observer);
        NeoForge.EVENT_BUS.addListener(audio);
        NeoForge.EVENT_BUS.addListener(protection);
        try (AnimationObserver animation = observeAnimation(h,
                host.center().getCenter().add(0.0, 0.0, 16.0))) {
            // The flag is turned off inside the try so the finally block always restores it.
            enabled.set(false);
            int loadedChunks = h.getLevel().getChunkSource().getLoadedChunksCount();
            host.particles().load(10L);

            // Two triggers with the flag off must both do nothing: no event, no sound, no particle
            // use.
            LaserExplosion.trigger(host);
            LaserExplosion.trigger(host);
            // Clears the cell three blocks north of the center and re-runs checkStructure before
            // ticking. The stored particles must still read 10 afterwards.
            h.getLevel().setBlockAndUpdate(host.center().north(3), Blocks.AIR.defaultBlockState());
            host.checkStructure();
            for (int i = 0; i < 80; i++) {
                LaserExplosion.tick(new LevelTickEvent.Post(() -> true, h.getLevel()));
            }

            h.assertTrue(!host.explosionTriggered() && host.particles().stored() == 10L,
                    "disabled destruction does not settle an explosion or consume the stored particles");
            h.assertTrue(h.getLevel().getBlockState(marker).is(Blocks.STONE)
                            && subject.isAlive()
                            && subject.getHealth() == subject.getMaxHealth(),
                    "the config switch prevents block destruction and entity damage");
            h.assertTrue(triggers.get() == 0 && sounds.get() == 0,
                    "the disabled path never posts an explosion or broadcasts an explosion sound");
            // Both the large emitter particle and the plain explosion particle are rejected here,
            // so neither form of explosion animation may be sent.
            h.assertTrue(animation.packets().stream().noneMatch(packet ->
                            packet.getParticle().getType() == ParticleTypes.EXPLOSION_EMITTER
                                    || packet.getParticle().getType() == ParticleTypes.EXPLOSION),
                    "the disabled path sends no native explosion animation");
            h.assertTrue(h.getLevel().getChunkSource().getLoadedChunksCount() == loadedChunks,
                    "the disabled path does not load or generate extra chunks");
        } finally {
            enabled.set(previous);
            subject.discard();
            NeoForge.EVENT_BUS.unregister(observer);
            NeoForge.EVENT_BUS.unregister(audio);
            NeoForge.EVENT_BUS.unregister(protection);
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "laser_explosion")
    public static void explosionUsesRegisteredVanillaSoundAndAnimation(GameTestHelper h) {
        // GENERIC_EXPLODE is a holder, and value() yields the registered SoundEvent whose key is
        // compared.
        h.assertTrue(BuiltInRegistries.SOUND_EVENT.getKey((SoundEvent) SoundEvents.GENERIC_EXPLODE.value())
                        .equals(ResourceLocation.parse("minecraft:entity.generic.explode")),
                "the explosion sound resolves to its vanilla registered sound");
        // getOverrideLimiter being true means the emitter particle is shown regardless of the
        // client's particle setting.
        h.assertTrue(BuiltInRegistries.PARTICLE_TYPE.getKey(ParticleTypes.EXPLOSION_EMITTER)
                        .equals(ResourceLocation.parse("minecraft:explosion_emitter"))
                        && ParticleTypes.EXPLOSION_EMITTER.getOverrideLimiter(),
                "the native explosion animation is registered and always renderable");
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "laser_explosion")
    public static void disablingConfigDiscardsTheRemainingDestructionJob(GameTestHelper h) {
        LaserMachineBlockEntity host = receiver(h);
        // The cast is unchecked here; the previous test asserts the type of the same key.
        ModConfigSpec.BooleanValue enabled = (ModConfigSpec.BooleanValue)
                LaserSettings.SPEC.getValues().get("explosionEnabled");
        boolean previous = enabled.get();
        BlockPos marker = host.center().east(8);
        h.getLevel().setBlockAndUpdate(marker, Blocks.STONE.defaultBlockState());
        AtomicInteger attempts = new AtomicInteger();
        // Every break attempt is counted and cancelled, so zero attempts means the job never
        // reached a block, not merely that breaks were blocked.
        Consumer<BlockEvent.BreakEvent> protection = event -> {
            attempts.incrementAndGet();
            event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(protection);
        try {
            // Order matters: enable, trigger to queue the job, disable, run one tick, re-enable,
            // then tick 80 more times. The single disabled tick is where the queued job must be
            // dropped. If it were only paused, the later ticks would post break events and the
            // attempt count would rise.
            enabled.set(true);
            LaserExplosion.trigger(host);
            enabled.set(false);
            LaserExplosion.tick(new LevelTickEvent.Post(() -> true, h.getLevel()));
            enabled.set(true);
            for (int i = 0; i < 80; i++) {
                LaserExplosion.tick(new LevelTickEvent.Post(() -> true, h.getLevel()));
            }
            h.assertTrue(attempts.get() == 0 && h.getLevel().getBlockState(marker).is(Blocks.STONE),
                    "disabling config clears the queued blast rather than resuming it after re-enabling");
        } finally {
            enabled.set(previous);
            NeoForge.EVENT_BUS.unregister(protection);
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "laser_explosion")
    public static void explosionEventSupportsBlockRadiusAndLegacyChunkHandlers(GameTestHelper h) {
        LaserMachineBlockEntity host = receiver(h);
        // The four-argument constructor takes a chunk radius. A value of 1 maps to the 12-block
        // sphere, and 0 maps to 0 blocks.
        LaserEvents.BeforeExplosion legacy = new LaserEvents.BeforeExplosion(
                h.getLevel(), host.getBlockPos(), "compatibility", 1);
        h.assertTrue(legacy.radiusBlocks() == 12 && legacy.radiusChunks() == 1,
                "existing four-argument event construction selects the bounded twelve-block sphere");
        legacy.setRadiusChunks(0);
        h.assertTrue(legacy.radiusBlocks() == 0 && legacy.radiusChunks() == 0,
                "the historical setter and getter remain available with zero-radius mapping");
        // The radius is set back to 1 chunk (12 blocks) first, so the rejected 13-block request
        // can be checked as leaving 12 unchanged.
        legacy.setRadiusChunks(1);
        boolean rejected = false;
        try {
            legacy.setRadiusBlocks(13);
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        h.assertTrue(rejected && legacy.radiusBlocks() == 12,
                "event handlers cannot expand a receiver blast beyond twelve blocks");

        // Radius-5 geometry: east 5 is on the boundary and breaks, east 6 is outside, and (4, 0,
        // 4) is about 5.66 away, inside the cube but outside the sphere.
        BlockPos boundary = host.center().east(5);
        BlockPos outside = host.center().east(6);
        BlockPos corner = host.center().offset(4, 0, 4);
        for (BlockPos pos : Set.of(boundary, outside, corner)) {
            h.getLevel().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        }
        // The bat is 6 blocks out, inside the default 12-block radius but outside the narrowed
        // 5-block one, so it stays unharmed only if the event's radius is applied to damage.
        Bat subject = bat(h, host.center().getCenter().add(6.0, 0.0, 0.0));
        // Checks that center carries the optical center while position carries the controller
        // block, then narrows the radius to 5 blocks.
        Consumer<LaserEvents.BeforeExplosion> limiter = event -> {
            if (event.position.equals(host.getBlockPos())) {
                h.assertTrue(event.center.equals(host.center()),
                        "the new event exposes the optical center while position identifies the controller");
                event.setRadiusBlocks(5);
            }
        };
        // Only the three marker cells may break, so a wrong radius shows up only in those cells.
        Consumer<BlockEvent.BreakEvent> protection = event -> {
            if (!Set.of(boundary, outside, corner).contains(event.getPos())) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(limiter);
        NeoForge.EVENT_BUS.addListener(protection);
        try {
            LaserExplosion.trigger(host);
            for (int i = 0; i < 80; i++) {
                LaserExplosion.tick(new LevelTickEvent.Post(() -> true, h.getLevel()));
            }
            h.assertTrue(h.getLevel().getBlockState(boundary).isAir()
                            && h.getLevel().getBlockState(outside).is(Blocks.STONE)
                            && h.getLevel().getBlockState(corner).is(Blocks.STONE),
                    "a block-radius handler actually narrows the spherical destruction boundary");
            h.assertTrue(subject.isAlive() && subject.getHealth() == subject.getMaxHealth(),
                    "the reduced event radius also bounds real entity damage");
        } finally {
            // Drains any job left over from an early failure before the limiter and protection
            // listeners are removed.
            for (int i = 0; i < 80; i++) {
                LaserExplosion.tick(new LevelTickEvent.Post(() -> true, h.getLevel()));
            }
            NeoForge.EVENT_BUS.unregister(limiter);
            NeoForge.EVENT_BUS.unregister(protection);
            subject.discard();
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty", batch = "laser_explosion")
    public static void canceledExplosionLeavesResourcesAndWorldUntouched(GameTestHelper h) {
        LaserMachineBlockEntity host = receiver(h);
        BlockPos marker = host.center().east(8);
        h.getLevel().setBlockAndUpdate(marker, Blocks.STONE.defaultBlockState());
        Bat subject = bat(h, host.center().getCenter());
        // Cancels the event for this host only. The assertions then expect nothing to be consumed
        // or changed.
        Consumer<LaserEvents.BeforeExplosion> cancel = event -> {
            if (event.position.equals(host.getBlockPos())) event.setCanceled(true);
        };
        // All breaks are cancelled, so no block in the area is removed in this test.
        Consumer<BlockEvent.BreakEvent> protection = event -> event.setCanceled(true);
        NeoForge.EVENT_BUS.addListener(cancel);
        NeoForge.EVENT_BUS.addListener(protection);
        try (AnimationObserver animation = observeAnimation(h, host.center().getCenter().add(0.0, 0.0, 16.0))) {
            host.particles().load(10L);
            LaserExplosion.trigger(host);
            for (int i = 0; i < 80; i++) {
                LaserExplosion.tick(new LevelTickEvent.Post(() -> true, h.getLevel()));
            }
            // A cancelled explosion must leave the receiver enabled, untriggered and still holding
            // its 10 particles.
            h.assertTrue(!host.explosionTriggered() && host.particles().stored() == 10L && host.enabled(),
                    "canceling the optional event preserves the enabled receiver and its particles");
            h.assertTrue(h.getLevel().getBlockState(marker).is(Blocks.STONE)
                            && subject.isAlive()
                            && subject.getHealth() == subject.getMaxHealth(),
                    "event cancellation prevents destruction and damage");
            // Only the emitter particle is checked here, and it must not have been sent to the
            // observer.
            h.assertTrue(animation.packets().stream().noneMatch(packet ->
                            packet.getParticle().getType() == ParticleTypes.EXPLOSION_EMITTER),
                    "event cancellation prevents the native explosion animation");
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
            NeoForge.EVENT_BUS.unregister(protection);
            subject.discard();
        }
        h.succeed();
    }
}

// Stand-in for Minecraft's ServerLevel: a level run by the server, ticked once per server tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DamageSources damageSources = new DamageSources();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final List<ServerPlayer> players = new ArrayList<>();

    /** The clients that keep a copy of this level; each is sent the position of every block update. */
    public final List<Consumer<BlockPos>> watchers = new CopyOnWriteArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {
        // Only the watchers hear of the change; the game instead tells its chunk source, which
        // sends the block to the players tracking that chunk.
        for (Consumer<BlockPos> watcher : watchers) watcher.accept(pos);
    }

    public void tick(BooleanSupplier hasTimeLeft) {
        ++gameTime;
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        tickContents();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /** A player joining the level: an entity of it, told what happens in it. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        players.add(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
    }

    /** Particles are sent to each player of the level within 32 blocks; returns how many were told. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(type, false, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count);
        int sent = 0;
        for (ServerPlayer player : players) {
            // Distance runs from the player's exact position, with 32 included; the game measures
            // from the centre of the player's block and takes less than 32 only.
            if (player.distanceToSqr(x, y, z) > 32.0 * 32.0) continue;
            if (player.connection instanceof ServerGamePacketListenerImpl listener) listener.send(packet);
            sent++;
        }
        return sent;
    }

    /** A sound at a position: posted as PlayLevelSoundEvent.AtPosition, which a listener may cancel. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only the event is posted: except is ignored and no sound reaches any player, where the
        // game sends it to nearby players other than except unless the event is cancelled.
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z),
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, volume, pitch));
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
}

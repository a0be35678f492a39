// Stand-in for NeoForge's NetworkRegistry: the registered payloads; a payload sent to the server is
// written with its codec, read back from the bytes and handled on the server thread, in-process.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private static final Map<ResourceLocation, Entry<?>> SERVERBOUND = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (SERVERBOUND.putIfAbsent(type.id(), new Entry<>(version, codec, handler)) != null) {
            throw new IllegalStateException("payload registered twice: " + type.id());
        }
    }

    /** Delivers a payload from the client connection of sender to the server. */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        deliver(sender, payload, SERVERBOUND.get(payload.type().id()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(ServerPlayer sender, CustomPacketPayload payload,
                                                                Entry<T> entry) {
        if (entry == null) {
            throw new IllegalStateException("unregistered payload: " + payload.type().id());
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), sender.level().registryAccess());
        entry.codec().encode(buffer, (T) payload);
        T received = entry.codec().decode(buffer);
        entry.handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                return sender;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                // The host runs the game on one thread, so the work runs at once.
                work.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}

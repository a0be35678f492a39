/*
 * Registers the two client-to-server payloads of the connector tool under protocol version 1 and
 * routes them to OutputConnector. Handlers run through enqueueWork, so block and inventory changes
 * happen on the server's main thread rather than the network thread, and packets whose sender is
 * not a server player are ignored.
 */
package dev.miveza.output.tool;

import dev.miveza.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "overload_sim", bus = EventBusSubscriber.Bus.MOD)
public final class OutputConnectorPackets {
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Use.TYPE, Use.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                OutputConnector.use(player, packet.hand(), packet.heldSlot(), packet.pos(), packet.face(),
                        packet.batch());
            }
        }));
        registrar.playToServer(Cycle.TYPE, Cycle.CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                OutputConnector.cycle(player, packet.heldSlot(), packet.steps());
            }
        }));
    }

    /**
     * A block click; heldSlot is the sender's selected hotbar slot and batch whether Control was
     * held.
     */
    public record Use(InteractionHand hand, int heldSlot, BlockPos pos, Direction face, boolean batch)
            implements CustomPacketPayload {
        public static final Type<Use> TYPE = new Type<>(ModContent.id("output_connector_use"));
        public static final StreamCodec<FriendlyByteBuf, Use> CODEC = StreamCodec.ofMember(Use::write, Use::read);

        /**
         * Read order must match write: hand, heldSlot, pos, face, batch.
         */
        private static Use read(FriendlyByteBuf b) {
            return new Use(b.readEnum(InteractionHand.class), b.readVarInt(), b.readBlockPos(),
                    b.readEnum(Direction.class), b.readBoolean());
        }

        private void write(FriendlyByteBuf b) {
            b.writeEnum(hand);
            b.writeVarInt(heldSlot);
            b.writeBlockPos(pos);
            b.writeEnum(face);
            b.writeBoolean(batch);
        }

        @Override
        public Type<Use> type() {
            return TYPE;
        }
    }

    /**
     * A hotbar slot and a signed number of scroll steps; both are varints, so negative steps
     * survive the round trip.
     */
    public record Cycle(int heldSlot, int steps) implements CustomPacketPayload {
        public static final Type<Cycle> TYPE = new Type<>(ModContent.id("output_connector_cycle"));
        public static final StreamCodec<FriendlyByteBuf, Cycle> CODEC = StreamCodec.ofMember(Cycle::write, Cycle::read);

        /**
         * Values are not checked here; OutputConnector.cycle validates them on the server.
         */
        private static Cycle read(FriendlyByteBuf b) {
            return new Cycle(b.readVarInt(), b.readVarInt());
        }

        private void write(FriendlyByteBuf b) {
            b.writeVarInt(heldSlot);
            b.writeVarInt(steps);
        }

        @Override
        public Type<Cycle> type() {
            return TYPE;
        }
    }
}

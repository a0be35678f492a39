// Stand-in for NeoForge's PacketDistributor: sends payloads. A payload sent to the server leaves
// through the client's connection, the loader's, and arrives as its player's (NetworkRegistry).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.fml.loading.HostLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        NetworkRegistry.sendToServer(HostLoader.start().player(), payload);
    }
}

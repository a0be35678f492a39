// Stand-in for Minecraft's Connection: the network link to one client, of a receiving flow. This
// host has no network, so a connection carries nothing itself.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    public Connection(PacketFlow receiving) {}
}

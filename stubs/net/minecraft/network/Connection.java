// Stand-in for Minecraft's Connection: one player's link; what is sent on it arrives at the other side,
// which the host reads from its packet listener.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class Connection {
    private final ServerGamePacketListenerImpl packetListener;

    public Connection(ServerGamePacketListenerImpl packetListener) { this.packetListener = packetListener; }

    public PacketListener getPacketListener() { return packetListener; }

    public void send(Packet<?> packet, PacketSendListener listener, boolean flush) { packetListener.receive(packet); }
}

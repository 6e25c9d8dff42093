// Stand-in for Minecraft's server-side connection of a player: what the server sent it, in order,
// handed to the host's listener (which prints it or delivers it to the client).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Set by the host: called with the player and each payload or packet it receives. */
    public static BiConsumer<ServerPlayer, Object> listener = (p, o) -> {};

    public ServerPlayer player;
    public final List<Object> received = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet<?> packet) { receive(packet); }

    /** A payload (already through its codec) or a vanilla packet arrives at the client. */
    public void receive(Object message) {
        received.add(message);
        listener.accept(player, message);
    }
}

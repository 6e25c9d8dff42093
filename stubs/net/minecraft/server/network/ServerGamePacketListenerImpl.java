// Stand-in for Minecraft's server-side connection of a player: what the server sent it, in order,
// handed to the host's listener (which prints it or delivers it to the client).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

public class ServerGamePacketListenerImpl implements PacketListener {
    /** Set by the host: called with the player and each payload or packet it receives. */
    public static BiConsumer<ServerPlayer, Object> listener = (p, o) -> {};

    public ServerPlayer player;
    public final List<Object> received = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public final Connection connection = new Connection(this);

    public void send(Packet<?> packet) { connection.send(packet, null, true); }

    /** Moves the player to this place in its dimension (the client follows). */
    public void teleport(double x, double y, double z, float yRot, float xRot) { teleport(x, y, z, yRot, xRot, Set.of()); }

    public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        player.moveTo(player.dimensionId(), x, y, z, yRot, xRot);
    }

    /** A payload (already through its codec) or a vanilla packet arrives at the client. */
    public void receive(Object message) {
        received.add(message);
        listener.accept(player, message);
    }
}

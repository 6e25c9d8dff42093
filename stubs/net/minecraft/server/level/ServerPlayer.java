// Stand-in for Minecraft's ServerPlayer: a joined player on the server, with its connection.
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name, int permissionLevel) {
        super(uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    @Override public int permissionLevel() { return permissionLevel; }
}

// Stand-in for Minecraft's ServerPlayer: a joined player on the server, with its connection.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private int permissionLevel;
    private boolean changingDimension;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name, int permissionLevel) {
        super(uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** Set by the host: called with the player and each chat or action-bar message it gets. */
    public static BiConsumer<ServerPlayer, Component> chatListener = (p, c) -> {};

    /** Every chat and action-bar message this player got, in order. */
    public final List<Component> messages = new ArrayList<>();

    @Override public MinecraftServer getServer() { return server; }

    private final ServerStatsCounter stats = new ServerStatsCounter();

    public ServerStatsCounter getStats() { return stats; }

    /** One server tick of this player: its play time grows by one tick. */
    public void tick() { stats.increment(Stats.CUSTOM, Stats.PLAY_TIME, 1); }

    @Override public int permissionLevel() { return permissionLevel; }

    public boolean isChangingDimension() { return changingDimension; }
    public void hasChangedDimension() { changingDimension = false; }

    /** Moves the player to this place in [level]'s dimension. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        moveTo(level.dimension().location().toString(), x, y, z, yRot, xRot);
    }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
        chatListener.accept(this, message);
    }
}

// Stand-in for Minecraft's client connection: a command the player sends goes to the host's listener and the server runs it;
// its player list is the server's online players, as the host supplies them.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import net.minecraft.client.player.LocalPlayer;

public class ClientPacketListener {
    /** Set by the host: called with the player and each command (without its slash) the client sends. */
    public static BiConsumer<LocalPlayer, String> commandListener = (p, c) -> {};
    /** Set by the host: the server side, which runs each command the client sends as its player. */
    public static BiConsumer<LocalPlayer, String> serverCommands = (p, c) -> {};
    /** Set by the host: the players online on the server (the tab list). */
    public static java.util.function.Supplier<java.util.List<PlayerInfo>> tabList = java.util.List::of;
    private final LocalPlayer player;

    public ClientPacketListener(LocalPlayer player) { this.player = player; }

    public void sendCommand(String command) {
        commandListener.accept(player, command);
        serverCommands.accept(player, command);
    }

    public java.util.Collection<PlayerInfo> getOnlinePlayers() {
        return tabList.get();
    }

    public PlayerInfo getPlayerInfo(java.util.UUID id) {
        for (PlayerInfo p : tabList.get()) if (p.getProfile().getId().equals(id)) return p;
        return null;
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo p : tabList.get()) if (p.getProfile().getName().equals(name)) return p;
        return null;
    }

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.VANILLA; }
}

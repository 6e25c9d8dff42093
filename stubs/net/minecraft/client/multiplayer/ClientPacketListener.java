// Stand-in for Minecraft's client connection: a command the player sends goes to the host's listener (the server side);
// its player list is the server's online players, as the host supplies them.
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import net.minecraft.client.player.LocalPlayer;

public class ClientPacketListener {
    /** Set by the host: called with the player and each command (without its slash) the client sends. */
    public static BiConsumer<LocalPlayer, String> commandListener = (p, c) -> {};
    /** Set by the host: the profiles of the players online on the server (the tab list). */
    public static java.util.function.Supplier<java.util.List<com.mojang.authlib.GameProfile>> tabList = java.util.List::of;
    private final LocalPlayer player;

    public ClientPacketListener(LocalPlayer player) { this.player = player; }

    public void sendCommand(String command) { commandListener.accept(player, command); }

    public java.util.Collection<PlayerInfo> getOnlinePlayers() {
        return tabList.get().stream().map(PlayerInfo::new).toList();
    }

    public PlayerInfo getPlayerInfo(java.util.UUID id) {
        for (com.mojang.authlib.GameProfile p : tabList.get()) if (p.getId().equals(id)) return new PlayerInfo(p);
        return null;
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (com.mojang.authlib.GameProfile p : tabList.get()) if (p.getName().equals(name)) return new PlayerInfo(p);
        return null;
    }

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.VANILLA; }
}

// Stand-in for Minecraft's client connection: a command the player sends goes to the host's listener (the server side).
package net.minecraft.client.multiplayer;

import java.util.function.BiConsumer;
import net.minecraft.client.player.LocalPlayer;

public class ClientPacketListener {
    /** Set by the host: called with the player and each command (without its slash) the client sends. */
    public static BiConsumer<LocalPlayer, String> commandListener = (p, c) -> {};
    private final LocalPlayer player;

    public ClientPacketListener(LocalPlayer player) { this.player = player; }

    public void sendCommand(String command) { commandListener.accept(player, command); }
}

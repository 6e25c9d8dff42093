// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket: updates to the tab-list entries of some
// players (here: their game mode), one entry per player, taken from the players when it is built.
package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class ClientboundPlayerInfoUpdatePacket implements Packet<Object> {
    public enum Action { UPDATE_GAME_MODE }

    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, RemoteChatSession.Data chatSession) {
        Entry(ServerPlayer player) {
            // Latency is always 0 and the display name and chat session are always null here,
            // while real Minecraft takes them from the player.
            this(player.getUUID(), player.getGameProfile(), true, 0, player.gameMode.getGameModeForPlayer(), null, null);
        }
    }

    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players) {
        this.actions = actions;
        List<Entry> list = new ArrayList<>(players.size());
        for (ServerPlayer p : players) list.add(new Entry(p));
        this.entries = list;
    }

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this(EnumSet.of(action), List.of(player));
    }

    public EnumSet<Action> actions() { return actions; }
    public List<Entry> entries() { return entries; }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("ClientboundPlayerInfoUpdatePacket(actions=" + actions + ", entries=[");
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(entries.get(i).profile().getName()).append('=').append(entries.get(i).gameMode());
        }
        return sb.append("])").toString();
    }
}

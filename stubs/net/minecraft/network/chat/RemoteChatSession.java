// Stand-in for Minecraft's RemoteChatSession: a player's signed-chat session (the stand-in players have none).
package net.minecraft.network.chat;

public class RemoteChatSession {
    /** What a tab-list entry carries of the session. */
    public record Data() {}
}

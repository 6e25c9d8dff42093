// Stand-in for Minecraft's ClientboundGameEventPacket: a game event for the client (e.g. its game mode
// changed) with one number as its parameter.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundGameEventPacket implements Packet<Object> {
    public static final Type CHANGE_GAME_MODE = new Type(3, "change_game_mode");

    public record Type(int id, String name) {}

    private final Type event;
    private final float param;

    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
        this.param = param;
    }

    public Type getEvent() { return event; }
    public float getParam() { return param; }

    @Override public String toString() { return "ClientboundGameEventPacket(event=" + event.name() + ", param=" + param + ")"; }
}

// Stand-in for Minecraft's vanilla packet type: what a server sends a client outside the mod's payloads.
package net.minecraft.network.protocol;

public interface Packet<T> {}

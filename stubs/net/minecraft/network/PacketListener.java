// Stand-in for Minecraft's PacketListener: what handles the packets of one connection.
package net.minecraft.network;

public interface PacketListener {}

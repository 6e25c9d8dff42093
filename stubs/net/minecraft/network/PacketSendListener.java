// Stand-in for Minecraft's PacketSendListener: told when a sent packet went out (the stand-in never calls one).
package net.minecraft.network;

public interface PacketSendListener {}

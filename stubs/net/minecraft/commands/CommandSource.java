// Stand-in for Minecraft's CommandSource: whoever a command's output goes to (a player, the server console).
package net.minecraft.commands;

public interface CommandSource {}

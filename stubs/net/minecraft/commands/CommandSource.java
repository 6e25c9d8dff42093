// Stand-in for Minecraft's CommandSource: whoever a command's output goes to (a player, the server console).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}

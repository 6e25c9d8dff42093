// Stand-in for Minecraft's CommandSourceStack: who runs a command (its output, entity, server, level).
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final CommandSource source;
    private final Entity entity;
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(CommandSource source, Entity entity, MinecraftServer server, int permissionLevel) {
        this.source = source;
        this.entity = entity;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public Entity getEntity() { return entity; }
    public MinecraftServer getServer() { return server; }
    public boolean hasPermission(int level) { return permissionLevel >= level; }
}

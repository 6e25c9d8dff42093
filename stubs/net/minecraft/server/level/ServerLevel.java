// Stand-in for Minecraft's ServerLevel: one dimension of the server's world; the overworld keeps
// the world's saved data.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.worldDir().resolve("data"), server.registryAccess());
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
}

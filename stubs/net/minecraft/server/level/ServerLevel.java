// Stand-in for Minecraft's ServerLevel: one dimension of the server's world; the overworld keeps
// the world's saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server) {
        this(server, Level.OVERWORLD, -64, 384, server.worldDir());
    }

    /** A dimension whose blocks span [minBuildHeight, minBuildHeight + height) and whose data lives under [folder]/data. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minBuildHeight, int height, Path folder) {
        super(dimension, minBuildHeight, height);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    /** Where new players appear: the stand-in's players start at the origin. */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 0, 0); }
}

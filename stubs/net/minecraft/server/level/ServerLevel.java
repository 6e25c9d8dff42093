// Stand-in for Minecraft's ServerLevel: one dimension of the server's world; the overworld keeps
// the world's saved data; the entities other than players that stand in it.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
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
    /** Ticks since the server started. */
    public long getGameTime() { return server.getTickCount(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    private final List<Entity> entities = new ArrayList<>();

    /** Puts [entity] into this level where it stands; true once it is in. */
    public boolean addFreshEntity(Entity entity) {
        entity.moveTo(dimension().location().toString(), entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        entities.add(entity);
        return true;
    }

    /** The players in this level, then its other entities that are not removed. */
    private List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>();
        String here = dimension().location().toString();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.dimensionId().equals(here)) all.add(p);
        for (Entity e : entities) if (!e.isRemoved()) all.add(e);
        return all;
    }

    /** Every entity in this level: its players, then its other entities that are not removed. */
    public Iterable<Entity> getAllEntities() { return allEntities(); }

    /** The entity with this id in this level, or null. */
    public Entity getEntity(UUID uuid) {
        for (Entity e : allEntities()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    /** The entities other than [except] whose boxes meet [box] and that pass [filter]. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    /** Where new players appear: the stand-in's players start at the origin. */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 0, 0); }
}

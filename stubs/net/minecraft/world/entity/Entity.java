// Stand-in for Minecraft's Entity: an id, a name, a place (position, rotation, level's dimension).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class Entity {
    private final UUID uuid;
    private final String name;
    private double x, y, z;
    private float yRot, xRot;
    private String dimension = "minecraft:overworld";
    private boolean removed;
    private Entity vehicle;

    public Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public String getScoreboardName() { return name; }
    /** The server this entity lives on; none for an entity that is in no server's world. */
    public net.minecraft.server.MinecraftServer getServer() { return null; }
    public Component getName() { return Component.literal(name); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public String dimensionId() { return dimension; }
    /** The level of the dimension this entity is in, on its server; none for an entity in no server's world. */
    public Level level() {
        net.minecraft.server.MinecraftServer server = getServer();
        return server == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
    }
    public boolean isPassenger() { return vehicle != null; }
    public void stopRiding() { vehicle = null; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }

    public void moveTo(String dimension, double x, double y, double z, float yRot, float xRot) {
        this.dimension = dimension;
        this.x = x; this.y = y; this.z = z;
        this.yRot = yRot; this.xRot = xRot;
    }
}

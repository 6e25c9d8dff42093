// Stand-in for Minecraft's Entity: an id, a name, a place (position, rotation, level's dimension).
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Entity implements net.minecraft.world.scores.ScoreHolder {
    private final UUID uuid;
    private final String name;
    private double x, y, z;
    private float yRot, xRot;
    private String dimension = "minecraft:overworld";
    private boolean removed;
    private Entity vehicle;

    public Entity(UUID uuid, String name) {
        this(null, uuid, name);
    }

    /** An entity of [type] (players have theirs without passing it). */
    public Entity(EntityType<?> type, UUID uuid, String name) {
        this.type = type;
        this.uuid = uuid;
        this.name = name;
    }

    private final EntityType<?> type;
    private Component customName;

    public EntityType<?> getType() { return type; }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    /** The space the entity takes: 0.6 wide and 1.8 high, standing where it is. */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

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
    /** Yaw and pitch a tick ago (the renderer blends between them and the current ones). */
    public float yRotO, xRotO;
    /** The height of the bounding box. */
    public float getBbHeight() { return 1.8f; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public int getBlockX() { return (int) Math.floor(getX()); }
    public int getBlockY() { return (int) Math.floor(getY()); }
    public int getBlockZ() { return (int) Math.floor(getZ()); }

    /** Turns the view by a mouse movement: yaw by dx, pitch by dy (0.15 degrees a unit), pitch kept within ±90. */
    public void turn(double dx, double dy) {
        yRot += (float) dx * 0.15f;
        xRot = Math.max(-90f, Math.min(90f, xRot + (float) dy * 0.15f));
    }
    public String dimensionId() { return dimension; }
    /** The level of the dimension this entity is in, on its server; none for an entity in no server's world. */
    public Level level() {
        net.minecraft.server.MinecraftServer server = getServer();
        return server == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
    }
    public boolean isPassenger() { return vehicle != null; }
    public void stopRiding() { vehicle = null; }
    public boolean isRemoved() { return removed; }
    private final java.util.Set<String> tags = new java.util.LinkedHashSet<>();
    /** The entity's tags (as the `/tag` command sets them); saved with it. */
    public java.util.Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public void discard() { removed = true; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    private boolean silent, invisible;
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public void moveTo(String dimension, double x, double y, double z, float yRot, float xRot) {
        this.dimension = dimension;
        this.x = x; this.y = y; this.z = z;
        this.yRot = yRot; this.xRot = xRot;
    }

    protected final SynchedEntityData entityData = new SynchedEntityData();
    /** The portal this entity is passing through, if any. */
    public PortalProcessor portalProcess;
    private int portalCooldown;
    private int remainingFireTicks;
    private int airSupply = 300;

    public boolean isAlive() { return !removed; }
    public void setPortalCooldown() { portalCooldown = 300; }
    public void setPortalCooldown(int ticks) { portalCooldown = ticks; }
    public int getPortalCooldown() { return portalCooldown; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public ChunkPos chunkPosition() { return ChunkPos.ofBlock(x, z); }
    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Writes where this entity is and its air and fire into [tag]. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putString("Dimension", dimension);
        tag.putDouble("X", x); tag.putDouble("Y", y); tag.putDouble("Z", z);
        tag.putFloat("YRot", yRot); tag.putFloat("XRot", xRot);
        tag.putInt("Fire", remainingFireTicks);
        tag.putInt("Air", airSupply);
        net.minecraft.nbt.ListTag tagList = new net.minecraft.nbt.ListTag();
        for (String t : tags) tagList.add(net.minecraft.nbt.StringTag.valueOf(t));
        tag.put("Tags", tagList);
        return tag;
    }

    /** Reads back what {@link #saveWithoutId} wrote. */
    public void load(CompoundTag tag) {
        moveTo(tag.getString("Dimension"), tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"), tag.getFloat("YRot"), tag.getFloat("XRot"));
        remainingFireTicks = tag.getInt("Fire");
        airSupply = tag.getInt("Air");
        net.minecraft.nbt.ListTag tagList = tag.getList("Tags", net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < tagList.size(); i++) tags.add(tagList.getString(i));
    }
}

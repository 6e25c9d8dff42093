// Stand-in for Minecraft's ClientboundTeleportEntityPacket: where an entity now stands, for the clients that see it.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<Object> {
    private final UUID id;
    private final String name;
    private final double x, y, z;
    private final float yRot, xRot;

    public ClientboundTeleportEntityPacket(Entity entity) {
        // The entity is identified by UUID here, while real Minecraft sends its numeric network
        // id.
        this.id = entity.getUUID();
        this.name = entity.getScoreboardName();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
    }

    public UUID getId() { return id; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    @Override public String toString() {
        return "ClientboundTeleportEntityPacket(entity=" + name + ", x=" + x + ", y=" + y + ", z=" + z + ", yRot=" + yRot + ", xRot=" + xRot + ")";
    }
}

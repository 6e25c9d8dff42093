// Stand-in for Minecraft's ClientboundSetCameraPacket: tells a client which entity it views the world through.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetCameraPacket implements Packet<Object> {
    private final UUID cameraId;
    private final String cameraName;

    public ClientboundSetCameraPacket(Entity camera) {
        this.cameraId = camera.getUUID();
        this.cameraName = camera.getScoreboardName();
    }

    public UUID cameraId() { return cameraId; }

    @Override public String toString() { return "ClientboundSetCameraPacket(camera=" + cameraName + ")"; }
}

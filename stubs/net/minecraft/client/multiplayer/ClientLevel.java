// Stand-in for Minecraft's client-side level: its registries and its time of day (ticks, counting across days).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientLevel {
    private final RegistryAccess registries;
    private long dayTime;
    public ClientLevel(RegistryAccess registries) { this.registries = registries; }
    public RegistryAccess registryAccess() { return registries; }

    /** A player loaded in this level: here only the client's own player is. */
    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID id) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(id) ? player : null;
    }
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.VANILLA; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }
}

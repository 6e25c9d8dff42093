// Stand-in for Minecraft's client-side level (the overworld as the client sees it): its registries and its time of day (ticks, counting across days).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientLevel extends net.minecraft.world.level.Level {
    private final RegistryAccess registries;
    private long dayTime;
    public ClientLevel(RegistryAccess registries) { super(OVERWORLD, -64, 384); this.registries = registries; }
    public RegistryAccess registryAccess() { return registries; }

    /**
     * A player loaded in this level: the client's own, or another online player in the same dimension as the server
     * tracks them to the client, wearing what they wear.
     */
    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID id) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return null;
        if (player.getUUID().equals(id)) return player;
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var self = server == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        var other = server == null ? null : server.getPlayerList().getPlayer(id);
        if (self == null || other == null || !other.dimensionId().equals(self.dimensionId())) return null;
        var remote = new net.minecraft.client.player.RemotePlayer(this, other.getGameProfile());
        for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) remote.setItemSlot(slot, other.getItemBySlot(slot).copy());
        remote.modelCustomisation = other.modelCustomisation;
        return remote;
    }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long dayTime) { this.dayTime = dayTime; }
}

// Stand-in for Minecraft's ServerPlayer: a joined player on the server, with its connection.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements net.minecraft.commands.CommandSource {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private int permissionLevel;
    private boolean changingDimension;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name, int permissionLevel) {
        super(uuid, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** Set by the host: called with the player and each chat or action-bar message it gets. */
    public static BiConsumer<ServerPlayer, Component> chatListener = (p, c) -> {};

    /** Every chat and action-bar message this player got, in order. */
    public final List<Component> messages = new ArrayList<>();

    @Override public MinecraftServer getServer() { return server; }

    @Override public int permissionLevel() { return permissionLevel; }

    /** Set by the host: the address the player joined from. */
    public String ipAddress = "127.0.0.1";
    public String getIpAddress() { return ipAddress; }

    public boolean isChangingDimension() { return changingDimension; }
    public void hasChangedDimension() { changingDimension = false; }

    /** Moves the player to this place in [level]'s dimension. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        moveTo(level.dimension().location().toString(), x, y, z, yRot, xRot);
    }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    /** Set by the host on its own client's player: its client, which gets this player's chat as over the network. */
    public java.util.function.Consumer<Component> client;

    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
        chatListener.accept(this, message);
        if (!actionBar && client != null) client.accept(net.minecraft.network.chat.ComponentSerialization.fromJson(net.minecraft.network.chat.ComponentSerialization.toJson(message)));
    }

    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private Entity camera = this;

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public boolean setGameMode(GameType mode) { return gameMode.changeGameModeForPlayer(mode); }
    public ServerStatsCounter getStats() { return stats; }
    public Entity getCamera() { return camera; }

    /** Views the world through [entity] (through itself when null); the client is told when the view changes. */
    public void setCamera(Entity entity) {
        Entity previous = camera;
        camera = entity == null ? this : entity;
        if (previous != camera) connection.send(new ClientboundSetCameraPacket(camera));
    }

    /** One server tick for this player: its play time counts up, its effects run down and each stack it carries ticks. */
    public void tick() {
        stats.increment(Stats.CUSTOM, Stats.PLAY_TIME, 1);
        tickEffects();
        for (int i = 0; i < getInventory().items.size(); i++) {
            net.minecraft.world.item.ItemStack stack = getInventory().items.get(i);
            if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, level(), this, i, i == getInventory().selected);
        }
    }

    /** The player's data as the server saves it: place, air, fire, game mode and effects. */
    @Override public CompoundTag saveWithoutId(CompoundTag tag) {
        super.saveWithoutId(tag);
        tag.putString("GameMode", gameMode.getGameModeForPlayer().name());
        ListTag effects = new ListTag();
        for (MobEffectInstance e : getActiveEffects()) effects.add(e.save());
        tag.put("Effects", effects);
        return tag;
    }

    @Override public void load(CompoundTag tag) {
        super.load(tag);
        gameMode.changeGameModeForPlayer(GameType.valueOf(tag.getString("GameMode")));
        ListTag effects = tag.getList("Effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance e = MobEffectInstance.load((CompoundTag) effects.get(i));
            if (e != null) addEffect(e);
        }
    }
}

// Stand-in for Minecraft's client-side player: it sees the inventory, worn gear and place of its player on the host's integrated server,
// shows messages in the client's chat, and has the connection that sends commands.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Player {
    private final Player serverSide;
    public final ClientPacketListener connection;

    public LocalPlayer(Player serverSide) {
        super(serverSide.getUUID(), serverSide.getScoreboardName());
        this.serverSide = serverSide;
        this.connection = new ClientPacketListener(this);
    }

    @Override public Inventory getInventory() { return serverSide.getInventory(); }
    @Override public ItemStack getMainHandItem() { return serverSide.getInventory().getSelected(); }
    @Override public ItemStack getItemBySlot(net.minecraft.world.entity.EquipmentSlot slot) { return serverSide.getItemBySlot(slot); }
    @Override public int permissionLevel() { return serverSide.permissionLevel(); }
    // It stands where its server-side player stands, as the server's position packets keep it.
    @Override public double getX() { return serverSide.getX(); }
    @Override public double getY() { return serverSide.getY(); }
    @Override public double getZ() { return serverSide.getZ(); }
    @Override public net.minecraft.world.level.Level level() { return serverSide.level(); }

    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft.getInstance().gui.getChat().addMessage(message);
    }

    /** The player's skin: the default one, as no skins are downloaded here. */
    public net.minecraft.client.resources.PlayerSkin getSkin() {
        return new net.minecraft.client.resources.PlayerSkin(net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"));
    }

    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }
}

/*
 * Hooks the tail of every outgoing packet send so that a player-info packet carrying gamemode
 * updates is followed by a correction whenever it reaches a player holding the admin overview
 * permission. The hook compares each entry's gamemode with the live player on the server and
 * collects the mismatches. It builds the correction with PeekPacketGuard's bypass flag raised, so
 * the construction mixin leaves gamemodes alone. It then sends the correction with the correcting
 * flag raised, so this same hook skips it. Both flags are thread-local and are reset in finally
 * blocks.
 */
package com.braronix.cobblemarket.mixin;

import com.braronix.cobblemarket.peek.PeekPacketGuard;
import com.braronix.cobblemarket.permission.MarketPermissions;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After a gamemode update has been sent to an admin, follows it with a correction
 * packet carrying the real gamemodes of every listed player whose gamemode in the
 * sent packet differs from the actual one.
 */
@Mixin(Connection.class)
public abstract class ClientConnectionMixin {

    @Inject(
        method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;Z)V",
        at = @At("TAIL")
    )
    private void cobblemarket_restorePeekers(
        Packet<?> packet,
        @Nullable PacketSendListener callbacks,
        boolean flush,
        CallbackInfo ci
    ) {
        // The correction sent below re-enters this method at its own tail, and this check keeps it
        // from being examined a second time.
        if (PeekPacketGuard.isCorrecting()) {
            return;
        }
        if (!(packet instanceof ClientboundPlayerInfoUpdatePacket updatePacket)) {
            return;
        }
        if (!updatePacket.actions().contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE)) {
            return;
        }
        Connection self = (Connection) (Object) this;
        PacketListener listener = self.getPacketListener();
        // Connections whose listener is not the server game listener have no player to check, so
        // they are skipped.
        if (!(listener instanceof ServerGamePacketListenerImpl handler)) {
            return;
        }
        ServerPlayer newPlayer = handler.player;

        if (newPlayer == null) {
            return;
        }
        MinecraftServer server = newPlayer.getServer();
        if (server == null) {
            return;
        }
        // Only admin receivers get the real gamemodes.
        if (!MarketPermissions.INSTANCE.has(newPlayer, "cobblemarket.admin.overview")) {
            return;
        }

        List<ServerPlayer> toCorrect = new ArrayList<>();
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : updatePacket.entries()) {
            // Entries for players missing from the player list are skipped, since there is no live
            // gamemode to compare them with.
            ServerPlayer target = server.getPlayerList().getPlayer(entry.profileId());
            if (target == null) {
                continue;
            }
            // For example, an entry sent as SURVIVAL for a target whose real mode is SPECTATOR
            // counts as a mismatch and is added for correction.
            if (entry.gameMode() != target.gameMode.getGameModeForPlayer()) {
                toCorrect.add(target);
            }
        }
        if (toCorrect.isEmpty()) {
            return;
        }

        // Build a packet with the real gamemodes (skipping the faking) and send it.
        PeekPacketGuard.setBypassed(true);
        ClientboundPlayerInfoUpdatePacket correction;
        try {
            // The packet is built from the live players, so with bypass set the constructor hook
            // in PlayerListS2CPacketMixin returns early and each entry keeps the player's real
            // gamemode.
            correction = new ClientboundPlayerInfoUpdatePacket(EnumSet.of(
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE
            ), toCorrect);
        } finally {
            PeekPacketGuard.setBypassed(false);
        }
        // The correction goes out through this same connection with the caller's flush flag. The
        // correcting flag is cleared in finally even if send throws, and while it is set the
        // nested tail call returns at once.
        PeekPacketGuard.setCorrecting(true);
        try {
            self.send(correction, null, flush);
        } finally {
            PeekPacketGuard.setCorrecting(false);
        }
    }
}

/*
 * Rewrites the entries of freshly built player-info packets so their gamemodes show what
 * PeekService says should be displayed for each profile. Both the collection constructor and the
 * single-player constructor hand off to one helper after construction returns. The helper does
 * nothing when the bypass flag is set, when no server is known, when the actions lack
 * UPDATE_GAME_MODE, or when no peek session exists. Otherwise it swaps the final entries list for
 * a rebuilt one.
 */
package com.braronix.cobblemarket.mixin;

import com.braronix.cobblemarket.peek.PeekPacketGuard;
import com.braronix.cobblemarket.peek.PeekService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While peek sessions exist, replaces the gamemode of UPDATE_GAME_MODE entries
 * with the one {@link PeekService} wants displayed, at packet-construction time.
 */
@Mixin(ClientboundPlayerInfoUpdatePacket.class)
public abstract class PlayerListS2CPacketMixin {

    /**
     * The field is made mutable so the helper can replace the whole list after the constructor has
     * finished.
     */
    @Mutable @Shadow @Final private List<ClientboundPlayerInfoUpdatePacket.Entry> entries;

    @Inject(method = "<init>(Ljava/util/EnumSet;Ljava/util/Collection;)V", at = @At("RETURN"))
    private void cobblemarket_fakePeekerGameMode(
        EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions,
        Collection<ServerPlayer> players,
        CallbackInfo ci
    ) {
        if (players.isEmpty()) {
            return;
        }
        // The server is taken only from the first player, and an empty collection gives no player
        // to ask, so nothing is rewritten.
        MinecraftServer server = players.iterator().next().getServer();
        cobblemarket_replaceGameModes(actions, server);
    }

    @Inject(
        method = "<init>(Lnet/minecraft/network/protocol/game/ClientboundPlayerInfoUpdatePacket$Action;Lnet/minecraft/server/level/ServerPlayer;)V",
        at = @At("RETURN")
    )
    private void cobblemarket_fakePeekerGameModeSingle(
        ClientboundPlayerInfoUpdatePacket.Action action,
        ServerPlayer player,
        CallbackInfo ci
    ) {
        // The single action is wrapped in a set so the shared helper can test it the same way as
        // the collection form.
        cobblemarket_replaceGameModes(EnumSet.of(action), player.getServer());
    }

    private void cobblemarket_replaceGameModes(
        EnumSet<ClientboundPlayerInfoUpdatePacket.Action> actions,
        MinecraftServer server
    ) {
        if (PeekPacketGuard.isBypassed()) {
            return;
        }
        if (server == null) {
            return;
        }
        if (!actions.contains(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_GAME_MODE)) {
            return;
        }
        // Fast-path: no peek sessions at all => nothing to do.
        if (!PeekService.hasAnySession(server)) {
            return;
        }
        boolean changed = false;
        // The new list keeps the original order, and any entry without an override is carried over
        // as the same object.
        List<ClientboundPlayerInfoUpdatePacket.Entry> replaced = new ArrayList<>(entries.size());
        for (ClientboundPlayerInfoUpdatePacket.Entry entry : entries) {
            GameType fake = PeekService.displayGameMode(server, entry.profileId());
            // A null from displayGameMode means the profile has no override, and an override equal
            // to the current gamemode also keeps the original entry.
            if (fake != null && fake != entry.gameMode()) {
                // The entry is rebuilt with every field copied except the gamemode, which becomes
                // the displayed one.
                replaced.add(new ClientboundPlayerInfoUpdatePacket.Entry(
                    entry.profileId(),
                    entry.profile(),
                    entry.listed(),
                    entry.latency(),
                    fake,
                    entry.displayName(),
                    entry.chatSession()
                ));
                changed = true;
            } else {
                replaced.add(entry);
            }
        }
        // The field is swapped only when at least one entry changed, so packets without overrides
        // keep their original list.
        if (changed) {
            entries = replaced;
        }
    }
}

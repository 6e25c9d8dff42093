/*
 * Catches server-issued teleports of a player before they run. If that player's camera is
 * currently some other entity, it passes the player and the target coordinates to
 * PeekService.onPeekerTeleport. The hook never cancels, so the teleport itself always goes ahead
 * unchanged.
 */
package com.braronix.cobblemarket.mixin;

import com.braronix.cobblemarket.peek.PeekService;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports teleports of a player who is viewing through another entity's camera
 * to {@link PeekService}.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerPlayNetworkHandlerMixin {

    @Shadow public ServerPlayer player;

    @Inject(method = "teleport(DDDFFLjava/util/Set;)V", at = @At("HEAD"))
    private void cobblemarket_onRequestTeleport(double x, double y, double z, float yaw, float pitch,
                                                Set<RelativeMovement> flags, CallbackInfo ci) {
        ServerPlayer peeker = player;
        if (peeker == null) return;
        // Only while the player's camera is another entity.
        if (peeker.getCamera() == peeker) return;
        // Only x, y and z reach the service, and the flags are not forwarded, so it cannot tell
        // relative values from absolute ones.
        PeekService.onPeekerTeleport(peeker, x, y, z);
    }
}

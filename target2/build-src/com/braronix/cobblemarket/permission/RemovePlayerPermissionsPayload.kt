package com.braronix.cobblemarket.permission

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/**
 * Carries only the target UUID; whether the sender may remove permissions is left to whoever
 * handles it.
 */
data class RemovePlayerPermissionsPayload(
    val playerUuid: UUID,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RemovePlayerPermissionsPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<RemovePlayerPermissionsPayload>(CobbleMarket.id("remove_player_permissions"))
        val CODEC: StreamCodec<FriendlyByteBuf, RemovePlayerPermissionsPayload> =
            StreamCodec.ofMember(
                { p: RemovePlayerPermissionsPayload, b: FriendlyByteBuf -> b.writeUUID(p.playerUuid) },
                { b: FriendlyByteBuf -> RemovePlayerPermissionsPayload(b.readUUID()) },
            )
    }
}

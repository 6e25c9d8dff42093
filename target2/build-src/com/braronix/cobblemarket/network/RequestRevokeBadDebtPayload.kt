package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/**
 * Names the player whose bad-debt record is to be revoked.
 */
data class RequestRevokeBadDebtPayload(
    val playerUuid: UUID
) : CustomPacketPayload {
    companion object {
        val ID = CustomPacketPayload.Type<RequestRevokeBadDebtPayload>(CobbleMarket.id("request_revoke_bad_debt"))
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, RequestRevokeBadDebtPayload>(
            { p, b -> b.writeUUID(p.playerUuid) },
            { b -> RequestRevokeBadDebtPayload(b.readUUID()) }
        )
    }
    override fun type() = ID
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class AdminCardApplyUnblockPayload(
    val playerUuid: UUID,
    val cardKind: String,
) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<AdminCardApplyUnblockPayload>(CobbleMarket.id("admin_card_apply_unblock"))
        /**
         * The player is sent as a UUID (16 bytes, as two longs) rather than a name. The card kind
         * follows it and must be read second.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminCardApplyUnblockPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUUID(p.playerUuid)
                buf.writeUtf(p.cardKind)
            },
            { buf ->
                AdminCardApplyUnblockPayload(buf.readUUID(), buf.readUtf())
            }
        )
    }
}

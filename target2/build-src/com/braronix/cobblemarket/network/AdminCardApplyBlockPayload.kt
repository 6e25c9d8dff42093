package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 管理员卡密应用：玩家名、卡密类型、时长与理由。
 */
data class AdminCardApplyBlockPayload(
    val playerName: String,
    val cardKind: String,
    val duration: String,
    val reason: String,
) : CustomPacketPayload {
    override fun type() = ID
    companion object {
        val ID = CustomPacketPayload.Type<AdminCardApplyBlockPayload>(CobbleMarket.id("admin_card_apply_block"))
        /**
         * These strings use the default writeUtf/readUtf limit of 32767 characters. The order is
         * player name, card kind, duration, reason, and the reader must take them in that same
         * order.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, AdminCardApplyBlockPayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeUtf(p.playerName)
                buf.writeUtf(p.cardKind)
                buf.writeUtf(p.duration)
                buf.writeUtf(p.reason)
            },
            { buf ->
                AdminCardApplyBlockPayload(
                    buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readUtf(),
                )
            }
        )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/**
 * 清理对目标玩家的取景标记。
 */
data class ClearPeekMarkPayload(val targetUuid: UUID) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<ClearPeekMarkPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<ClearPeekMarkPayload>(CobbleMarket.id("clear_peek_mark"))
        /**
         * The payload is exactly one UUID, written as two longs (16 bytes); encoder and decoder
         * must stay in step.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, ClearPeekMarkPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUUID(p.targetUuid) },
            { b -> ClearPeekMarkPayload(b.readUUID()) }
        )
    }
}

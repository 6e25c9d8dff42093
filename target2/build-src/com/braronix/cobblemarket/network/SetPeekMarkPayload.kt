package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import java.util.UUID

/** 为目标玩家设置「查看标志」及原因。 */
data class SetPeekMarkPayload(
    val targetUuid: UUID,
    val reason: String,
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<SetPeekMarkPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<SetPeekMarkPayload>(
            CobbleMarket.id("set_peek_mark"),
        )

        /**
         * The UUID goes as two longs (16 bytes) before the reason, and the reader takes them in
         * that order.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, SetPeekMarkPayload>(
            { payload, buf ->
                buf.writeUUID(payload.targetUuid)
                // Reasons over 128 characters fail on both write and read.
                buf.writeUtf(payload.reason, 128)
            },
            { buf ->
                SetPeekMarkPayload(
                    buf.readUUID(),
                    buf.readUtf(128),
                )
            },
        )
    }
}

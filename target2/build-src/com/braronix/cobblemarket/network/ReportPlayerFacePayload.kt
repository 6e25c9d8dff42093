package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 上报玩家脸部贴图的字节数据
 */
class ReportPlayerFacePayload(
    val face: ByteArray = ByteArray(0)
) : CustomPacketPayload {

    override fun type(): CustomPacketPayload.Type<ReportPlayerFacePayload> = ID

    companion object {
        /** 读取时的字节数上限 */
        const val MAX_FACE_BYTES = 4096

        val ID = CustomPacketPayload.Type<ReportPlayerFacePayload>(
            CobbleMarket.id("report_player_face")
        )

        /**
         * Only reads are capped: a face over MAX_FACE_BYTES is still written but fails to decode.
         * An empty face sends just a zero length prefix.
         */
        val CODEC = StreamCodec.ofMember<FriendlyByteBuf, ReportPlayerFacePayload>(
            { p, b -> b.writeByteArray(p.face) },
            { b -> ReportPlayerFacePayload(b.readByteArray(MAX_FACE_BYTES)) }
        )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import java.util.UUID
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 透视开关：
 *  - active：是否开启
 *  - targetUuid：可选的目标玩家，写入时以一个布尔前缀标记是否存在
 */
data class PeekActivePayload(
    val active: Boolean,
    val targetUuid: UUID? = null,
) : CustomPacketPayload {
    override fun type() = ID

    companion object {
        val ID: CustomPacketPayload.Type<PeekActivePayload> =
            CustomPacketPayload.Type(CobbleMarket.id("peek_active"))

        val CODEC: StreamCodec<FriendlyByteBuf, PeekActivePayload> = StreamCodec.ofMember(
            { p, buf ->
                buf.writeBoolean(p.active)
                // Without a target only the false flag is written, so no UUID bytes follow.
                buf.writeBoolean(p.targetUuid != null)
                if (p.targetUuid != null) buf.writeUUID(p.targetUuid)
            },
            { buf ->
                val active = buf.readBoolean()
                // The flag has to be read before the UUID, mirroring the write side; false means
                // no UUID bytes follow.
                val hasTarget = buf.readBoolean()
                PeekActivePayload(active, if (hasTarget) buf.readUUID() else null)
            }
        )
    }
}

package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * 客户端 → 服端：传送列表里的玩家点"传送"。
 */
data class UseTeleportPayload(val entryId: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<UseTeleportPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<UseTeleportPayload>(
            CobbleMarket.id("use_teleport")
        )
        /**
         * Both sides cap entryId at 64 characters. A longer id throws while encoding rather than
         * being truncated.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, UseTeleportPayload> =
            StreamCodec.ofMember(
                { p, b -> b.writeUtf(p.entryId, 64) },
                { b -> UseTeleportPayload(b.readUtf(64)) }
            )
    }
}

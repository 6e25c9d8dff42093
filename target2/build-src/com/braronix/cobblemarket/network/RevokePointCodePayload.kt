package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries only the code string to revoke.
 */
data class RevokePointCodePayload(val code: String) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<RevokePointCodePayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<RevokePointCodePayload> =
            CustomPacketPayload.Type(CobbleMarket.id("revoke_point_code"))

        /**
         * Encoding and decoding read the single string field in the same order; readUtf uses the
         * default length limit.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, RevokePointCodePayload> =
            StreamCodec.ofMember({ p, b -> b.writeUtf(p.code) }, { RevokePointCodePayload(it.readUtf()) })
    }
}

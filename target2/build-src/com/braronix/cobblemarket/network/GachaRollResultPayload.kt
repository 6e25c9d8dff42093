package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.ComponentSerialization
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

data class GachaRollResultPayload(
    val shopId: String,
    val success: Boolean,
    val message: Component,
    val rewards: List<String>,
    val spin: List<String> = emptyList(),
    val stopIndex: Int = 0,
    val spinBands: List<List<String>> = emptyList(),
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<GachaRollResultPayload> = ID

    companion object {
        val ID: CustomPacketPayload.Type<GachaRollResultPayload> =
            CustomPacketPayload.Type(CobbleMarket.id("gacha_roll_result"))

        /**
         * Write and read must keep the same field order. Writing puts no limit on list sizes, but
         * reading checks every count against a cap, so a sender over those caps makes a packet the
         * receiver rejects.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, GachaRollResultPayload> = StreamCodec.ofMember(
            { p, b ->
                b.writeUtf(p.shopId, 64)
                b.writeBoolean(p.success)
                ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(b, p.message)
                b.writeVarInt(p.rewards.size)
                for (r in p.rewards) b.writeUtf(r, MAX_GACHA_SNBT_LENGTH)
                b.writeVarInt(p.spin.size)
                for (label in p.spin) b.writeUtf(label, MAX_GACHA_SNBT_LENGTH)
                // Sent as a fixed four-byte int, and reading never checks it against the spin
                // size.
                b.writeInt(p.stopIndex)
                b.writeVarInt(p.spinBands.size)
                for (band in p.spinBands) {
                    b.writeVarInt(band.size)
                    for (label in band) b.writeUtf(label, MAX_GACHA_SNBT_LENGTH)
                }
            },
            { b ->
                val shopId = b.readUtf(64)
                val success = b.readBoolean()
                val message = ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(b)
                val n = b.readVarInt()
                // The count is checked before List(n) allocates, so a bad varint cannot size a
                // huge list; zero is allowed.
                require(n in 0..MAX_GACHA_ROLL_COUNT) { "gacha reward list out of range: $n" }
                val rewards = List(n) { b.readUtf(MAX_GACHA_SNBT_LENGTH) }
                val spinSize = b.readVarInt()
                // The spin and each band take at most 48 labels, a literal not tied to the shared
                // constants.
                require(spinSize in 0..48) { "gacha spin list out of range: $spinSize" }
                val spin = List(spinSize) { b.readUtf(MAX_GACHA_SNBT_LENGTH) }
                val stopIndex = b.readInt()
                val bandCount = b.readVarInt()
                // The band count shares the reward cap, while each band gets the 48 limit below.
                require(bandCount in 0..MAX_GACHA_ROLL_COUNT) { "gacha spin band count out of range: $bandCount" }
                val spinBands = List(bandCount) {
                    val bandSize = b.readVarInt()
                    require(bandSize in 0..48) { "gacha spin band size out of range: $bandSize" }
                    List(bandSize) { b.readUtf(MAX_GACHA_SNBT_LENGTH) }
                }
                GachaRollResultPayload(shopId, success, message, rewards, spin, stopIndex, spinBands)
            },
        )
    }
}

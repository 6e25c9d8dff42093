package com.braronix.cobblemarket.network

import com.braronix.cobblemarket.CobbleMarket
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/**
 * Carries the running tip totals for one photo, keyed by its content hash.
 */
class PhotoTipsPayload(
    val contentHash: String,
    val primary: Long,
    val points: Long,
) : CustomPacketPayload {
    override fun type(): CustomPacketPayload.Type<PhotoTipsPayload> = ID

    companion object {
        val ID = CustomPacketPayload.Type<PhotoTipsPayload>(CobbleMarket.id("photo_tips"))

        /**
         * This is the length of a SHA-256 lowercase hex string (32 bytes, 2 chars each). A longer
         * hash fails to encode or decode.
         */
        private const val HASH_MAX = 64
        /**
         * The writer and reader must keep the same field order: hash, primary, then points.
         */
        val CODEC: StreamCodec<FriendlyByteBuf, PhotoTipsPayload> = StreamCodec.ofMember(
            { p, b -> b.writeUtf(p.contentHash, HASH_MAX); b.writeLong(p.primary); b.writeLong(p.points) },
            { b -> PhotoTipsPayload(b.readUtf(HASH_MAX), b.readLong(), b.readLong()) },
        )
    }
}
